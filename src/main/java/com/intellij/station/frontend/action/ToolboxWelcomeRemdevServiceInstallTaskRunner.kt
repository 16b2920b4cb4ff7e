package com.intellij.station.frontend.action

import com.intellij.station.core.toolbox.ToolboxInstallationResult
import kotlinx.coroutines.CoroutineScope

// Runs the given install task inside the provided coroutine scope and returns its result.
internal class ToolboxWelcomeRemdevServiceInstallTaskRunner(
  private val installTask: suspend () -> ToolboxInstallationResult
) : suspend (CoroutineScope) -> ToolboxInstallationResult {
  /**
   * The scope argument is ignored, so the task runs in the caller's coroutine context, not as a
   * child launched in that scope.
   */
  override suspend fun invoke(scope: CoroutineScope): ToolboxInstallationResult {
    // Suspends in the caller's coroutine, so the install's result or exception goes straight to
    // withBackgroundProgress.
    return installTask()
  }
}
