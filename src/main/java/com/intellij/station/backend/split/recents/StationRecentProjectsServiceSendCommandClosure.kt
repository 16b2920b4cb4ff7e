package com.intellij.station.backend.split.recents

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration.Companion.seconds

/**
 * Wraps a connection command so it can be launched as a coroutine body; the error handler runs
 * only on timeout, other exceptions propagate.
 */
internal class StationRecentProjectsServiceSendCommandClosure(
  private val errorHandler: suspend () -> Unit,
  private val service: StationRecentProjectsService,
  private val handler: suspend (StationRecentProjectsService.Connection).() -> Unit,
) : suspend (CoroutineScope) -> Unit {
  // Runs the command with a 10 second limit and falls back to the error handler on timeout
  override suspend fun invoke(scope: CoroutineScope) = try {
    // The command must finish within 10 seconds or withTimeout cancels it and throws
    // TimeoutCancellationException.
    withTimeout(10.seconds, StationRecentProjectsServiceSendCommandOnConnection(service, handler))
  } catch (e: TimeoutCancellationException) {
    errorHandler()
  }
}
