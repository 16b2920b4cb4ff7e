/*
 * Relays each project id queued on the connection's open-project channel to the websocket as an
 * OpenProject request, sending them sequentially in arrival order.
 */
package com.intellij.station.backend.split.recents

import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.recents.RecentProjectsRequest
import com.intellij.station.comms.common.recents.RecentProjectsResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.consumeEach

internal class StationRecentProjectsServiceOpenProjectSender(
    private val connection: StationRecentProjectsService.Connection,
    private val ws: TypedWebsocketClient<RecentProjectsResponse, RecentProjectsRequest>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Returns only once the channel is closed, so callers should run this in a coroutine; a
        // failing send ends the loop and cancels the channel.
        connection.openProjectChannel.consumeEach { id ->
            ws.send(RecentProjectsRequest.OpenProject(id))
        }
    }
}
