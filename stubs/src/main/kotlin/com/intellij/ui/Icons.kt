// Stand-in for the IDE host's icons: SVG resources load as blank icons of their size, layered icons
// are drawn over each other, and the "busy" icon is a still arc.
package com.intellij.ui

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.UIManager

/** Icons drawn over each other, each centred in the largest. */
class LayeredIcon(layerCount: Int) : Icon {
  private val layers = arrayOfNulls<Icon>(layerCount)

  fun setIcon(icon: Icon, layer: Int) {
    layers[layer] = icon
  }

  /**
   * The constraint is ignored and every layer is centred, while the IDE's LayeredIcon places the
   * layer at that SwingConstants position.
   */
  fun setIcon(icon: Icon, layer: Int, constraint: Int) = setIcon(icon, layer)

  override fun getIconWidth(): Int = layers.maxOf { it?.iconWidth ?: 0 }
  override fun getIconHeight(): Int = layers.maxOf { it?.iconHeight ?: 0 }

  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    for (icon in layers.filterNotNull()) {
      icon.paintIcon(c, g, x + (iconWidth - icon.iconWidth) / 2, y + (iconHeight - icon.iconHeight) / 2)
    }
  }
}

object JBColor {
  /** A light look and feel is bright: its panels are lighter than mid grey. */
  @JvmStatic
  fun isBright(): Boolean {
    val background = UIManager.getColor("Panel.background") ?: return true
    return (background.red + background.green + background.blue) / 3 > 128
  }
}

class IconManager private constructor() {
  /** This host draws no SVG: the icon is blank, as large as the file's width and height say. */
  fun loadRasterizedIcon(path: String, classLoader: ClassLoader, cacheKey: Int, flags: Int): Icon {
    val svg = classLoader.getResourceAsStream(path)?.use { String(it.readAllBytes()) } ?: error("Icon $path not found")
    fun size(name: String) = Regex("""\s$name="(\d+)"""").find(svg)?.groupValues?.get(1)?.toInt() ?: 16
    return ImageIcon(BufferedImage(size("width"), size("height"), BufferedImage.TYPE_INT_ARGB))
  }

  companion object {
    private val instance = IconManager()

    @JvmStatic fun getInstance(): IconManager = instance
  }
}

open class AnimatedIcon private constructor() : Icon {
  override fun getIconWidth(): Int = 16
  override fun getIconHeight(): Int = 16

  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    val g2 = g.create() as Graphics2D
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g2.color = Color.GRAY
    g2.stroke = BasicStroke(2f)
    g2.drawArc(x + 2, y + 2, 12, 12, 90, 270)
    g2.dispose()
  }

  class Default private constructor() : AnimatedIcon() {
    companion object {
      @JvmField val INSTANCE: Default = Default()
    }
  }
}

object ExperimentalUI {
  @JvmStatic fun isNewUI(): Boolean = System.getProperty("idea.new.ui", "true").toBoolean()
}
