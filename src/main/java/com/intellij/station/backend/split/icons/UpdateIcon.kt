package com.intellij.station.backend.split.icons

import com.intellij.ui.LayeredIcon
import com.intellij.ui.components.JBLabel
import com.intellij.ui.icons.TextIcon
import com.intellij.util.ui.JBUI
import javax.swing.Icon

private val textInsets = JBUI.insets(1, 10)

internal fun updatePillIcon(text: String): Icon {
  val component = JBLabel()
  val fontMetrics = component.getFontMetrics(component.font)
  // Pill size is the text size plus the insets: 10 on the left and right, 1 on the top and bottom.
  // The font and the insets are already scaled, so the sum is not scaled again.
  val width = fontMetrics.stringWidth(text) + textInsets.left + textInsets.right
  val height = fontMetrics.height + textInsets.top + textInsets.bottom

  val textIcon = TextIcon(text, component, 12f).apply { isHighlight = false }
  val pill = GradientPillIcon(width, height)
  // Layer 0 is the pill, and the text is drawn over it.
  return LayeredIcon(2).apply {
    setIcon(pill, 0)
    setIcon(textIcon, 1, 0)
  }
}

/**
 * value is a 0..1 fraction, e.g. 0.3 gives alpha 76; results outside 0..255 make Color throw.
 */
internal fun java.awt.Color.withAlpha(value: Double): java.awt.Color =
  java.awt.Color(this.red, this.green, this.blue, (255 * value).toInt())
