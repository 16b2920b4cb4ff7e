/*
 * Suspends until the given process exits, logs that, then drops it as the stored main Toolbox
 * process.
 */
package com.intellij.station.core.toolbox

import com.intellij.openapi.diagnostic.debug
import kotlinx.coroutines.future.await

internal suspend fun ToolboxDaemonLauncher.awaitMainProcessExit(process: ProcessHandle) {
  process
    .onExit()
    .await()
    .also { ToolboxDaemonLauncher.logger.debug { "Process $process finished" } }

  // compareAndSet clears the slot only if it still holds this process, so a process stored after
  // this one is kept.
  mainToolboxProcess.compareAndSet(process, null)
}
