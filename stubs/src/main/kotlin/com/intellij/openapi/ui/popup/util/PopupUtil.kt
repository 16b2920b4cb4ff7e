// Stand-in for the IDE host's popup helpers.
package com.intellij.openapi.ui.popup.util

import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.ui.popup.JBPopup

object PopupUtil {
  /** The IDE shows the action's button pressed while the popup is open; this host draws no action buttons. */
  @JvmStatic
  fun addToggledStateListener(popup: JBPopup, presentation: Presentation) {}
}
