/*
 * Draws the light icon when the theme is bright and the dark one otherwise, scaled to this icon's
 * scale. Its width and height are the larger of the two variants' sizes, scaled, so the reported
 * size does not change when the theme does.
 */
package com.intellij.station.backend.split.recents

import com.intellij.ui.JBColor
import com.intellij.util.IconUtil
import com.intellij.util.ui.JBCachingScalableIcon
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon
import kotlin.math.max

internal class ModelIcon(val dark: Icon, val light: Icon) : JBCachingScalableIcon<ModelIcon>() {

  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {
    val icon = if (JBColor.isBright()) light else dark
    val scaledIcon = IconUtil.scale(icon, c, scale)
    scaledIcon.paintIcon(c, g, x, y)
  }

  override fun getIconWidth(): Int = scaleVal(max(dark.iconWidth, light.iconWidth).toDouble()).toInt()

  override fun getIconHeight(): Int = scaleVal(max(dark.iconHeight, light.iconHeight).toDouble()).toInt()

  /**
   * The copy takes over this icon's scale context, so it reports the same size and paints at the
   * same size.
   */
  override fun copy(): ModelIcon = ModelIcon(dark, light).apply { updateContextFrom(this@ModelIcon) }
}
