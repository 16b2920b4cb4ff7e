// Stand-in for the IDE host's anchored point: a corner of a component on the screen.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point

class AnchoredPoint(private val anchor: Anchor, private val component: Component) {
  enum class Anchor { TOP_LEFT, BOTTOM_LEFT }

  val point: Point
    get() {
      val origin = if (component.isShowing) component.locationOnScreen else Point()
      return if (anchor == Anchor.BOTTOM_LEFT) Point(origin.x, origin.y + component.height) else origin
    }
}
