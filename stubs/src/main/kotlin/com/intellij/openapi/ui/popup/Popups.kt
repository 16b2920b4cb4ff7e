// Stand-in for the IDE host's popups: a popup is an undecorated Swing window holding its content.
// Without a display, showing it only prints a line.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.ui.awt.RelativePoint
import standin.host.Host
import java.awt.Color
import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.Toolkit
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JWindow
import javax.swing.SwingUtilities

class JBPopup internal constructor(val content: JComponent) {
  private var window: JWindow? = null

  var isVisible: Boolean = false
    private set

  fun show(point: RelativePoint) {
    showAt(point.screenPoint)
  }

  /** This host has no better place than the middle of the screen. */
  fun showInBestPositionFor(dataContext: DataContext) {
    showAt(null)
  }

  private fun showAt(point: Point?) {
    isVisible = true
    Host.popups.add(this)
    Host.println("popup shown")
    if (GraphicsEnvironment.isHeadless()) return
    SwingUtilities.invokeLater {
      window = JWindow().apply {
        contentPane.add(content)
        (contentPane as JComponent).border = BorderFactory.createLineBorder(Color.GRAY)
        pack()
        location = point ?: Toolkit.getDefaultToolkit().screenSize.let { Point((it.width - width) / 2, (it.height - height) / 2) }
        isVisible = true
      }
    }
  }

  /**
   * Both flags are ignored and the whole window is packed; the IDE's popup packs only the chosen
   * dimensions.
   */
  fun pack(width: Boolean, height: Boolean) {
    SwingUtilities.invokeLater { window?.pack() }
  }

  fun cancel() {
    if (!isVisible) return
    isVisible = false
    Host.println("popup closed")
    SwingUtilities.invokeLater { window?.dispose() }
  }
}

class ComponentPopupBuilder internal constructor(private val content: JComponent) {
  fun createPopup(): JBPopup = JBPopup(content)
}

/**
 * createComponentPopupBuilder ignores preferableFocusComponent, which the IDE's popup focuses when
 * shown.
 */
class JBPopupFactory private constructor() {
  fun createComponentPopupBuilder(content: JComponent, preferableFocusComponent: JComponent?): ComponentPopupBuilder =
    ComponentPopupBuilder(content)

  companion object {
    private val instance = JBPopupFactory()

    @JvmStatic fun getInstance(): JBPopupFactory = instance
  }
}
