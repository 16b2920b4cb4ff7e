package com.intellij.station.frontend.action

import com.intellij.station.frontend.icons.StationFrontendIcons
import java.awt.BorderLayout
import java.awt.Graphics
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Holds the promo popup's content and paints the popup's background gradient behind it.
 */
internal class BackgroundWrapper : JPanel(BorderLayout()) {
  fun setContent(content: JComponent) {
    // Clears first, so a repeated call replaces the content instead of adding a second child.
    removeAll()
    add(content, BorderLayout.CENTER)
  }

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    // Painted after super, so the gradient covers the panel fill. Child components are painted on
    // top afterwards.
    StationFrontendIcons.PopupBackgroundGrad.paintIcon(this, g, 0, 0)
  }
}
