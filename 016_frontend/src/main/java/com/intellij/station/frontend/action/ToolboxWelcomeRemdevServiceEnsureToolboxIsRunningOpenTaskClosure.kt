package com.intellij.station.frontend.action

import com.intellij.station.core.toolbox.ToolboxDiscovery
import com.intellij.station.core.toolbox.ToolboxInstallationResult

import kotlinx.coroutines.CoroutineScope

internal class ToolboxWelcomeRemdevServiceEnsureToolboxIsRunningOpenTaskClosure(private val installationResult: ToolboxInstallationResult) {
  suspend operator fun invoke(scope: CoroutineScope) {
    val args = buildList {
      // The onboarding flag is passed only right after a fresh installation; otherwise the toolbox
      // opens with no arguments.
      if (installationResult == ToolboxInstallationResult.Installed) {
        add("--onboarding-finished")
      }
    }.toTypedArray()

    ToolboxDiscovery.openToolbox(*args)
  }
}
