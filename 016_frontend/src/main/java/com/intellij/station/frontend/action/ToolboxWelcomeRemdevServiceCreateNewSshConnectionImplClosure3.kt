package com.intellij.station.frontend.action

import com.intellij.station.core.toolbox.ToolboxStatus

internal class ToolboxWelcomeRemdevServiceCreateNewSshConnectionImplClosure3 {
  suspend operator fun invoke(pair: Pair<ToolboxStatus, Boolean>): Boolean {
    val (status, isInstalling) = pair
    // Ready only once a status has been computed and no installation is in progress.
    return status !is ToolboxStatus.NotYetComputed && !isInstalling
  }
}
