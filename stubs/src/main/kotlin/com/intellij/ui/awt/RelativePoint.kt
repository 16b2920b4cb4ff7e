// Stand-in for the IDE host's relative point: a point in a component's coordinates.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point
import javax.swing.SwingUtilities

class RelativePoint(private val component: Component, private val point: Point) {
  val screenPoint: Point
    get() = Point(point).also { if (component.isShowing) SwingUtilities.convertPointToScreen(it, component) }
}
