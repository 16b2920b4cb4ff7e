package com.intellij.station.frontend.action

import com.intellij.station.core.toolbox.ToolboxStatus

internal class ToolboxWelcomeRemdevServiceCreateNewSshConnectionImplClosure2 {
  /**
   * Pairs the latest status with the install flag so both can be checked in one step.
   */
  suspend operator fun invoke(status: ToolboxStatus, isInstalling: Boolean) = status to isInstalling
}
