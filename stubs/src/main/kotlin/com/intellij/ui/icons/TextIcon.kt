// Stand-in for the IDE host's text icon: the text drawn in the component's font at the given size.
package com.intellij.ui.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class TextIcon(private val text: String, private val component: Component, fontSize: Float) : Icon {
  private val font = component.font.deriveFont(fontSize)
  var isHighlight: Boolean = false

  override fun getIconWidth(): Int = component.getFontMetrics(font).stringWidth(text)
  override fun getIconHeight(): Int = component.getFontMetrics(font).height

  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    g.font = font
    g.drawString(text, x, y + component.getFontMetrics(font).ascent)
  }
}
