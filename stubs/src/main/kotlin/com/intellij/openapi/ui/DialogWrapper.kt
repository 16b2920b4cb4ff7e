// Stand-in for the IDE host's dialog wrapper: a plain Swing dialog holding the center panel above a
// row of buttons. With no display the dialog is not made, and show() prints one line.
package com.intellij.openapi.ui

import com.intellij.CommonBundle
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.FlowLayout
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.event.ActionEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.WindowConstants
import standin.host.Host

interface DialogWrapperDialog {
  val dialogWrapper: DialogWrapper
}

/**
 * The project is ignored and the dialog gets no owner window; the IDE's DialogWrapper parents it
 * to the project's frame.
 */
abstract class DialogWrapper(@Suppress("UNUSED_PARAMETER") project: Project?) {
  private var peer: Peer? = null
  private val buttons = HashMap<Action, JButton>()
  private var shownWithoutDisplay = false
  private var disposed = false

  var title: String = ""
    set(value) {
      field = value
      peer?.title = value
    }
  var isUndecorated: Boolean = false
  var isResizable: Boolean = true
  var isModal: Boolean = true

  val disposable: Disposable = Disposer.newDisposable()

  val cancelAction: Action = object : AbstractAction(CommonBundle.getCancelButtonText()) {
    override fun actionPerformed(e: ActionEvent) = doCancelAction()
  }

  val isShowing: Boolean
    get() = peer?.isShowing ?: shownWithoutDisplay

  protected abstract fun createCenterPanel(): JComponent?

  open fun getPreferredFocusedComponent(): JComponent? = null

  /**
   * Only Cancel by default, where the IDE's DialogWrapper also offers OK.
   */
  protected open fun createActions(): Array<Action> = arrayOf(cancelAction)

  /** Builds the content, and the dialog window when there is a display. */
  protected fun init() {
    val content = JPanel(BorderLayout())
    createCenterPanel()?.let { content.add(it, BorderLayout.CENTER) }
    val buttonRow = JPanel(FlowLayout(FlowLayout.RIGHT))
    for (action in createActions()) {
      val button = JButton(action)
      buttons[action] = button
      buttonRow.add(button)
    }
    content.add(buttonRow, BorderLayout.SOUTH)
    if (GraphicsEnvironment.isHeadless()) return
    peer = Peer().apply {
      contentPane = content
      defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
      addWindowListener(object : WindowAdapter() {
        override fun windowClosing(e: WindowEvent) = doCancelAction()
      })
    }
  }

  fun getButton(action: Action): JButton? = buttons[action]

  fun setCancelButtonText(text: String) {
    cancelAction.putValue(Action.NAME, text)
  }

  fun pack() {
    peer?.pack()
  }

  fun show() {
    val peer = peer
    if (peer == null) {
      shownWithoutDisplay = true
      Host.println("dialog shown: $title")
      return
    }
    peer.title = title
    if (!peer.isDisplayable) peer.isUndecorated = isUndecorated
    peer.isResizable = isResizable
    peer.modalityType = if (isModal) Dialog.ModalityType.APPLICATION_MODAL else Dialog.ModalityType.MODELESS
    peer.pack()
    peer.setLocationRelativeTo(null)
    // Only a button is used, as the default button; the IDE moves focus to whatever component this
    // returns.
    getPreferredFocusedComponent()?.let { peer.rootPane.defaultButton = it as? JButton }
    peer.isVisible = true
  }

  open fun doCancelAction() {
    close(CANCEL_EXIT_CODE)
  }

  /** Closes the dialog and disposes it; a second call does nothing. */
  fun close(exitCode: Int) {
    // The exit code is dropped, unlike the IDE, which keeps it for getExitCode.
    if (disposed) return
    disposed = true
    peer?.dispose()
    if (shownWithoutDisplay) Host.println("dialog closed: $title")
    shownWithoutDisplay = false
    Disposer.dispose(disposable)
  }

  private inner class Peer : JDialog(null as Frame?), DialogWrapperDialog {
    override val dialogWrapper: DialogWrapper get() = this@DialogWrapper
  }

  companion object {
    const val CANCEL_EXIT_CODE: Int = 1
  }
}
