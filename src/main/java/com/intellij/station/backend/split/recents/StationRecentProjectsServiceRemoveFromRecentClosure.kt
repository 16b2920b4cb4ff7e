/*
 * Holds a project id and, given a connection, sends that id on its remove-recent-project channel.
 */
package com.intellij.station.backend.split.recents

internal class StationRecentProjectsServiceRemoveFromRecentClosure(
  private val id: String,
) : suspend (StationRecentProjectsService.Connection) -> Unit {
  override suspend fun invoke(connection: StationRecentProjectsService.Connection) {
    connection.removeRecentProjectChannel.send(id)
  }
}
