// Stand-in for the IDE host's modality control.
package com.intellij.openapi.application.impl

import standin.host.Host

object LaterInvocator {
  @JvmStatic
  fun forceLeaveAllModals(reason: String) {
    // Only prints, whereas the IDE closes the open modal dialogs.
    Host.println("leaving all modal dialogs: $reason")
  }
}
