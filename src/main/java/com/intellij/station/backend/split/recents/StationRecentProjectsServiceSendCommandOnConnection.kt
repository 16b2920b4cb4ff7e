package com.intellij.station.backend.split.recents

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

// Waits for the first available connection and runs the handler on it.
internal class StationRecentProjectsServiceSendCommandOnConnection(
  private val service: StationRecentProjectsService,
  private val handler: suspend StationRecentProjectsService.Connection.() -> Unit,
) : suspend (CoroutineScope) -> Unit {
  /**
   * The scope argument is unused here; the wait runs in the caller's coroutine.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    // Null values mean no connection yet; this suspends until a non-null connection arrives and
    // takes only that first one.
    val connection = service.connectionFlow
      .filterNotNull()
      .first()
    // The handler uses the connection seen at that moment. If that connection is replaced
    // meanwhile, the command still goes to the old one's channels.
    handler(connection)
  }
}
