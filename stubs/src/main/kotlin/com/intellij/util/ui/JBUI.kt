// Stand-in for the IDE host's UI scaling helpers: no scaling.
package com.intellij.util.ui

import javax.swing.border.Border
import javax.swing.border.EmptyBorder

object JBUI {
  object Borders {
    @JvmStatic
    fun empty(top: Int, left: Int, bottom: Int, right: Int): Border = EmptyBorder(top, left, bottom, right)
  }
}
