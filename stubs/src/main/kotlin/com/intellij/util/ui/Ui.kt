// Stand-in for the IDE host's UI helpers: no HiDPI scaling, so the scale is 1.
package com.intellij.util.ui

import java.awt.Insets
import javax.swing.Icon

object JBUI {
  @JvmStatic fun scale(i: Int): Int = i
  @JvmStatic fun insets(topBottom: Int, leftRight: Int): Insets = Insets(topBottom, leftRight, topBottom, leftRight)
}

abstract class JBScalableIcon : Icon {
  var scale: Float = 1f
    private set

  fun scaleVal(value: Double): Double = value * scale

  fun updateContextFrom(icon: JBScalableIcon) {
    scale = icon.scale
  }
}

abstract class JBCachingScalableIcon<T : JBCachingScalableIcon<T>> : JBScalableIcon() {
  abstract fun copy(): T
}
