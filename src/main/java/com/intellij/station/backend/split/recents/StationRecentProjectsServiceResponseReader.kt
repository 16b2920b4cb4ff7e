/*
 * Reads typed responses from a websocket until its incoming channel ends and turns each one into
 * an emission on the service's shared flows. A recent-projects list is converted project by
 * project and published, while open-project progress, errors and successes become
 * OpenProjectResponse events keyed by the response id.
 */
package com.intellij.station.backend.split.recents

import com.intellij.openapi.diagnostic.logger
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.recents.RecentProjectsRequest
import com.intellij.station.comms.common.recents.RecentProjectsResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.flow.update

/**
 * Consumes the websocket's incoming messages and forwards them to the service's flows.
 * Once the connection ends, normally or with an error, listeners get a disconnect and an empty project list.
 */
internal class StationRecentProjectsServiceResponseReader(
    private val ws: TypedWebsocketClient<RecentProjectsResponse, RecentProjectsRequest>,
    private val service: StationRecentProjectsService,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // consumeEach suspends until the channel closes, and it cancels the channel if the
            // body throws, so an exception skips ws.close() but still runs the finally block.
            ws.incomingMessages.consumeEach { response ->
                when (response) {
                    is RecentProjectsResponse.RecentProjects -> {
                        // A full list from the server supersedes local removals, so the
                        // assumed-removed set is cleared before the new list is published.
                        service.assumeRemovedProjectIds.update { emptySet() }
                        val projects = response.projects.map(service::convertProject)
                        service._recentProjects.emit(projects)
                    }
                    is RecentProjectsResponse.OpenProjectInProgress -> {
                        service._openProjectStatuses.emit(OpenProjectResponse.Started(response.id))
                    }
                    is RecentProjectsResponse.OpenProjectError -> {
                        // The detailed logMessage goes only to the log, while the separate message
                        // travels to listeners inside the Failure event.
                        logger<StationRecentProjectsService>().warn(response.logMessage)
                        val actions = service.convertActions(response.id, response.actions, true)
                        service._openProjectStatuses.emit(OpenProjectResponse.Failure(response.id, response.message, actions))
                    }
                    is RecentProjectsResponse.OpenProjectSucceeded -> {
                        service._openProjectStatuses.emit(OpenProjectResponse.Success(response.id))
                    }
                    else -> {
                        logger<StationRecentProjectsService>().debug("Unknown message: $response")
                    }
                }
            }
            // Reached only when the channel ends normally.
            ws.close()
        }
        finally {
            // Listeners see Disconnect before the empty project list.
            service._openProjectStatuses.emit(OpenProjectResponse.Disconnect)
            service._recentProjects.emit(emptyList())
        }
    }
}
