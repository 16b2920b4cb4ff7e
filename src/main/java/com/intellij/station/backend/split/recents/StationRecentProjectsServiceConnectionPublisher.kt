package com.intellij.station.backend.split.recents

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.update

// Publishes the connection while it is alive and clears it once the coroutine is cancelled
internal class StationRecentProjectsServiceConnectionPublisher(
  private val service: StationRecentProjectsService,
  private val connection: StationRecentProjectsService.Connection,
) : suspend (CoroutineScope) -> Unit {
  /**
   * Only returns by cancellation, so the finally block always runs when the connection ends.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      // Overwrites any earlier connection. The older publisher's finally then sees a different
      // instance and leaves this one in place.
      service.connectionFlow.value = connection
      awaitCancellation()
    }
    finally {
      // Compare by identity so a newer connection published meanwhile is not cleared.
      service.connectionFlow.update { if (it === connection) null else it }
    }
  }
}
