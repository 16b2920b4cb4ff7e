package com.intellij.station.backend.split.icons

import com.intellij.util.ui.JBScalableIcon
import java.awt.Color
import java.awt.Component
import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.Graphics2D

internal class GradientPillIcon(private val width: Int, private val height: Int) : JBScalableIcon() {

  private val leftColor: Color = Color(0xf48633)
  private val rightColor: Color = Color(0xeb26f0)
  /**
   * Through withAlpha, 0.3 becomes alpha 76 of 255, so the fill stays faint while the border uses
   * the full colors.
   */
  private val fillOpacity: Double = 0.3

  private val arcSize = 20

  override fun getIconWidth(): Int = width
  override fun getIconHeight(): Int = height

  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    // Painting on a copy keeps paint changes off the caller's Graphics; finally always disposes
    // the copy.
    val g2d = g.create() as Graphics2D
    try {
      // Fill with a subtle gradient
      g2d.paint = GradientPaint(
        x.toFloat(), (y + height) / 2f, leftColor.withAlpha(fillOpacity),
        (x + width).toFloat(), (y + height) / 2f, rightColor.withAlpha(fillOpacity)
      )
      g2d.fillRoundRect(x, y, width, height, arcSize, arcSize)

      // Draw a thin border in the gradient colors; an outline covers one pixel more than its size,
      // so it is drawn one smaller to stay within the icon.
      g2d.paint = GradientPaint(
        x.toFloat(), (y + height) / 2f, leftColor,
        (x + width).toFloat(), (y + height) / 2f, rightColor
      )
      g2d.drawRoundRect(x, y, width - 1, height - 1, arcSize, arcSize)
    }
    finally {
      g2d.dispose()
    }
  }
}
