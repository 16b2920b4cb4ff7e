/*
 * On a failed open request, logs a warning and emits a Failure for the id, with null and an empty
 * list, on the service's status flow.
 */
package com.intellij.station.backend.split.recents

import com.intellij.openapi.diagnostic.logger

internal class StationRecentProjectsServiceOpenProjectErrorHandler(
  private val id: String,
  private val service: StationRecentProjectsService,
) : suspend () -> Unit {
  override suspend fun invoke() {
    logger<StationRecentProjectsService>().warn("Failed to open project $id")
    service._openProjectStatuses.emit(OpenProjectResponse.Failure(id, null, listOf()))
  }
}
