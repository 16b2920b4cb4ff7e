package com.intellij.station.frontend.action

import com.intellij.station.core.toolbox.ToolboxDiscovery
import com.intellij.station.core.toolbox.ToolboxInstallationResult

// Looks up Toolbox and installs it when it is not found.
internal class ToolboxWelcomeRemdevServiceInstallToolboxWithProgressInstallTaskClosure : suspend () -> ToolboxInstallationResult {
  /**
   * Passing true lets discovery fall through to installing Toolbox, so this call may block long on
   * download and install.
   */
  override suspend fun invoke(): ToolboxInstallationResult {
    return ToolboxDiscovery.findOrInstallToolbox(true)
  }
}
