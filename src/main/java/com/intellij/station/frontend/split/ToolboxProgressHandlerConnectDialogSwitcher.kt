package com.intellij.station.frontend.split

import kotlinx.coroutines.cancel

// Shows the connect dialog while no frame of the client is open, and closes it once one is.
internal class ToolboxProgressHandlerConnectDialogSwitcher(
  private val handler: ToolboxProgressHandler,
) : suspend (Boolean) -> Unit {
  /**
   * Closing goes through the dialog's scope, so the dialog is marked cancelled first and a later
   * frame-less state gets a new dialog.
   */
  override suspend fun invoke(hasActiveFrame: Boolean) {
    if (hasActiveFrame) {
      // With no dialog created yet, there is nothing to close.
      handler.activeConnectDialog?.dialogScope?.cancel()
    }
    else {
      val connectDialog = handler.getOrCreateConnectDialog()
      // A dialog still showing from an earlier false value is left as it is instead of being shown
      // twice.
      if (!connectDialog.isShowing) {
        connectDialog.show()
      }
    }
  }
}
