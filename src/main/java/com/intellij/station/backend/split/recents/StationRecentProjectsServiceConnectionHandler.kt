/*
 * Serves one recent-projects websocket connection. It makes a per-connection state object, starts
 * a publisher over it, and starts coroutines that read incoming responses and send queued user
 * requests as websocket messages. All loops run as children of the given scope. When the reader
 * finishes, the scope's children are cancelled.
 */
package com.intellij.station.backend.split.recents

import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.recents.RecentProjectsRequest
import com.intellij.station.comms.common.recents.RecentProjectsResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class StationRecentProjectsServiceConnectionHandler(
  private val service: StationRecentProjectsService,
) : suspend (CoroutineScope, TypedWebsocketClient<RecentProjectsResponse, RecentProjectsRequest>) -> Unit {
  override suspend fun invoke(
    scope: CoroutineScope,
    ws: TypedWebsocketClient<RecentProjectsResponse, RecentProjectsRequest>,
  ) {
    // A new Connection is made on each call, and the publisher and the sender loops below share
    // it.
    val connection = StationRecentProjectsService.Connection()

    // UNDISPATCHED runs the publisher in the calling thread up to its first suspension, before the
    // later loops are launched.
    scope.launch(start = CoroutineStart.UNDISPATCHED, block = StationRecentProjectsServiceConnectionPublisher(service, connection))

    // Once the incoming messages end, the other loops of this connection end too, so the connection
    // ends and the next one can start.
    scope.launch(block = StationRecentProjectsServiceResponseReader(ws, service)).invokeOnCompletion { scope.coroutineContext.cancelChildren() }

    scope.launch(block = StationRecentProjectsServiceOpenProjectSender(connection, ws))

    scope.launch(block = StationRecentProjectsServiceCancelProjectOpeningSender(connection, ws))

    scope.launch {
      connection.removeRecentProjectChannel.consumeEach { id ->
        // Hide the project locally right away, before the request is sent.
        service.assumeRemovedProjectIds.update { it + id }
        // If send throws, the id stays in the assumed-removed set.
        ws.send(RecentProjectsRequest.RemoveFromRecent(id))
      }
    }

    scope.launch {
      // Each queued pair becomes one InvokeAction request, sent in the order the channel delivers
      // them.
      connection.invokeActionChannel.consumeEach { (id, actionId) ->
        ws.send(RecentProjectsRequest.InvokeAction(id, actionId))
      }
    }
  }
}
