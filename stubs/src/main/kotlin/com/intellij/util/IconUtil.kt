// Stand-in for the IDE host's icon helper: the stand-in has no HiDPI scaling, so the icon stays as it is.
package com.intellij.util

import java.awt.Component
import javax.swing.Icon

object IconUtil {
  /**
   * The scale is ignored here; the IDE's IconUtil scales the icon.
   */
  @JvmStatic
  fun scale(icon: Icon, ancestor: Component?, scale: Float): Icon = icon
}
