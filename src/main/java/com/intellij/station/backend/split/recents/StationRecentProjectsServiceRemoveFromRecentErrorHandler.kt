/*
 * Logs a warning with the project id when a remove-from-recent request fails, but emits no Failure
 * status, unlike the open handlers.
 */
package com.intellij.station.backend.split.recents

import com.intellij.openapi.diagnostic.logger

internal class StationRecentProjectsServiceRemoveFromRecentErrorHandler(
  private val id: String,
) : suspend () -> Unit {
  override suspend fun invoke() {
    logger<StationRecentProjectsService>().warn("Failed to remove project $id from recent")
  }
}
