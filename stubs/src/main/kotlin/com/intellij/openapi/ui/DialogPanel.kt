// Stand-in for the IDE host's panel made by the UI DSL: a plain Swing panel that takes the sizes set
// with withPreferredWidth and withMinimumHeight.
package com.intellij.openapi.ui

import com.intellij.ui.components.MINIMUM_HEIGHT
import com.intellij.ui.components.PREFERRED_WIDTH
import java.awt.Dimension
import java.awt.LayoutManager
import javax.swing.JPanel

class DialogPanel(layout: LayoutManager) : JPanel(layout) {
  override fun getPreferredSize(): Dimension {
    val size = super.getPreferredSize()
    (getClientProperty(PREFERRED_WIDTH) as? Int)?.let { size.width = it }
    (getClientProperty(MINIMUM_HEIGHT) as? Int)?.let { size.height = maxOf(size.height, it) }
    return size
  }
}
