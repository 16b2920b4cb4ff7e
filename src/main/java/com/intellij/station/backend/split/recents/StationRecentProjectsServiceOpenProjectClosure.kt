/*
 * Holds a project id; invoking it with a connection sends that id on the open-project channel.
 */
package com.intellij.station.backend.split.recents

internal class StationRecentProjectsServiceOpenProjectClosure(
  private val id: String,
) : suspend (StationRecentProjectsService.Connection) -> Unit {
  override suspend fun invoke(connection: StationRecentProjectsService.Connection) {
    connection.openProjectChannel.send(id)
  }
}
