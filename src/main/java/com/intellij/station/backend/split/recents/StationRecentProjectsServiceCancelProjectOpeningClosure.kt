/*
 * Holds a project id and, when run with a connection, sends that id on the connection's
 * cancel-project-opening channel.
 */
package com.intellij.station.backend.split.recents

internal class StationRecentProjectsServiceCancelProjectOpeningClosure(
  private val id: String,
) : suspend (StationRecentProjectsService.Connection) -> Unit {
  override suspend fun invoke(connection: StationRecentProjectsService.Connection) {
    connection.cancelProjectOpeningChannel.send(id)
  }
}
