/*
 * Forwards each project id from the connection's cancel-opening channel to the websocket as a
 * CancelProjectOpening request, one at a time and in the order received.
 */
package com.intellij.station.backend.split.recents

import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.recents.RecentProjectsRequest
import com.intellij.station.comms.common.recents.RecentProjectsResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.consumeEach

internal class StationRecentProjectsServiceCancelProjectOpeningSender(
    private val connection: StationRecentProjectsService.Connection,
    private val ws: TypedWebsocketClient<RecentProjectsResponse, RecentProjectsRequest>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // invoke suspends here until the channel is closed; consumeEach cancels the channel if a
        // send throws, so later ids are dropped.
        connection.cancelProjectOpeningChannel.consumeEach { id ->
            ws.send(RecentProjectsRequest.CancelProjectOpening(id))
        }
    }
}
