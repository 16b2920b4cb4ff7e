// Stand-in for the IDE host's UI helpers: fonts, borders and sizes without scaling, and a busy icon.
package com.intellij.util.ui

import com.intellij.ui.AnimatedIcon
import java.awt.Font
import java.awt.Insets
import javax.swing.JLabel
import javax.swing.UIManager
import javax.swing.border.Border
import javax.swing.border.EmptyBorder

class JBFont private constructor(font: Font) : Font(font) {
  fun asBold(): JBFont = JBFont(deriveFont(BOLD))

  companion object {
    @JvmStatic fun label(): JBFont = JBFont(UIManager.getFont("Label.font"))
  }
}

object JBUI {
  /** This host draws at scale 1. */
  @JvmStatic fun scale(i: Int): Int = i
  @JvmStatic fun insets(topBottom: Int, leftRight: Int): Insets = Insets(topBottom, leftRight, topBottom, leftRight)

  object Borders {
    @JvmStatic fun empty(offsets: Int): Border = EmptyBorder(offsets, offsets, offsets, offsets)
    @JvmStatic fun empty(top: Int, left: Int, bottom: Int, right: Int): Border = EmptyBorder(top, left, bottom, right)
  }
}

class AsyncProcessIcon(name: String) : JLabel(AnimatedIcon.Default.INSTANCE) {
  init {
    this.name = name
  }
}
