// Stand-in for the IDE host's icon classes: plain Swing icons.
package com.intellij.ui

import java.awt.Component
import java.awt.Graphics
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

interface AnimatedIcon : Icon {
  class Default private constructor() : AnimatedIcon, Icon by ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)) {
    companion object {
      @JvmField val INSTANCE: Default = Default()
    }
  }
}

class IconManager private constructor() {
  /** The icon must ship as a resource; the stand-in shows it blank, 16 by 16. */
  fun loadRasterizedIcon(path: String, classLoader: ClassLoader, cacheKey: Int, flags: Int): Icon {
    checkNotNull(classLoader.getResource(path)) { "Icon $path not found" }
    return ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))
  }

  companion object {
    private val instance = IconManager()

    @JvmStatic fun getInstance(): IconManager = instance
  }
}
