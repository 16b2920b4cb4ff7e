// Stand-in for the IDE host's inline banner: a bordered Swing panel with a message and link-like
// action buttons.
package com.intellij.ui

import com.intellij.ui.dsl.builder.wrapped
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

class InlineBanner : JPanel(BorderLayout(0, 4)) {
  private val messageLabel = JLabel()
  private val actions = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { isOpaque = false }

  var status: EditorNotificationPanel.Status = EditorNotificationPanel.Status.Error
    set(value) {
      field = value
      background = value.background
      border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(value.border), BorderFactory.createEmptyBorder(6, 8, 6, 8))
    }

  init {
    status = EditorNotificationPanel.Status.Error
    add(messageLabel, BorderLayout.CENTER)
    add(actions, BorderLayout.SOUTH)
  }

  /** This banner has no close button; it is hidden by its owner. */
  fun showCloseButton(show: Boolean): InlineBanner = this

  fun setMessage(message: String): InlineBanner = also { messageLabel.text = wrapped(message, 40) }

  fun addAction(name: String, action: Runnable): InlineBanner = also {
    actions.add(JButton(name).apply {
      isBorderPainted = false
      isContentAreaFilled = false
      foreground = Color(0x2470B3)
      cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
      addActionListener { action.run() }
    })
  }
}
