/*
 * Performs a client restart only when a Toolbox link handler is registered. It runs the caller's
 * callback, leaves all modal dialogs, and then exits the application with restart.
 */
package com.intellij.station.frontend.split

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.impl.LaterInvocator
import com.intellij.openapi.components.service
import com.intellij.util.application
import com.jetbrains.thinclient.comms.ClientRestartHandler

class ToolboxClientRestartHandler : ClientRestartHandler {

  override fun restartClient(onActualRestart: () -> Unit): Boolean {
    val service = service<ToolboxConnectionHolder>()
    // Without a link handler it returns false and does nothing, not even invoking the callback.
    return if (service.linkHandler != null) {
      // The callback runs synchronously, before either exit step is queued.
      onActualRestart()

      // Leave any open modal dialogs first
      application.invokeLater({ LaterInvocator.forceLeaveAllModals("Toolbox-approved client restart") }, ModalityState.any())

      // Then exit the application outside of any modal context
      application.invokeLater({ application.exit(true, true, true) }, ModalityState.nonModal())

      true
    }
    else false
  }
}
