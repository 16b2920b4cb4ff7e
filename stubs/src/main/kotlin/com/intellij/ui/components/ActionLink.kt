// Stand-in for the IDE host's action link: a borderless button drawn as a link.
package com.intellij.ui.components

import java.awt.Color
import java.awt.Cursor
import javax.swing.JButton

class ActionLink(text: String) : JButton(text) {
  /** When true a disabled link is hidden; when false it stays visible, greyed out. */
  var isAutoHideOnDisable: Boolean = true

  init {
    isBorderPainted = false
    isContentAreaFilled = false
    isFocusPainted = false
    foreground = Color(0x2A, 0x6E, 0xC8)
    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
  }

  override fun setEnabled(enabled: Boolean) {
    super.setEnabled(enabled)
    if (isAutoHideOnDisable) isVisible = enabled
  }
}
