// Stand-in for the IDE host's scalable icons: no HiDPI scaling, so the scale is 1.
package com.intellij.util.ui

import javax.swing.Icon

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
