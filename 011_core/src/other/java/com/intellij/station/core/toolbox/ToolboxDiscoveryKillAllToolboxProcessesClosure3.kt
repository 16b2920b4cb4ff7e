package com.intellij.station.core.toolbox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Polls [ProcessHandle.isAlive] until the process exits. Cancellation-friendly via coroutine delay.
 */
internal class ToolboxDiscoveryKillAllToolboxProcessesClosure3(
  private val handle: ProcessHandle
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Polls every 100 ms with no timeout; returns only once the process exits, or throws if the
    // coroutine is cancelled.
    while (handle.isAlive) delay(100)
  }
}
