/*
 * Holds an action command and, when called with a connection, sends it unchanged on the
 * connection's invoke-action channel as one command.
 */
package com.intellij.station.backend.split.recents

internal class StationRecentProjectsServiceInvokeProjectActionClosure(
  private val command: InvokeActionCommand,
) : suspend (StationRecentProjectsService.Connection) -> Unit {
  override suspend fun invoke(connection: StationRecentProjectsService.Connection) {
    connection.invokeActionChannel.send(command)
  }
}
