package com.intellij.station.core.services

import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.updates.IdeUpdatesRequest
import com.intellij.station.comms.common.updates.IdeUpdatesResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.consumeEach

// Mirrors incoming update responses into the service state until the socket is done,
// then resets the state and closes the socket.
internal class IdeUpdatesServiceResponseReader(
    private val ws: TypedWebsocketClient<IdeUpdatesResponse, IdeUpdatesRequest>,
    private val service: IdeUpdatesService,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Runs as its own coroutine. When it completes, the handler cancels the other children of the
     * connection scope.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // consumeEach returns when the incoming channel closes, and it cancels the channel if
            // this loop throws.
            ws.incomingMessages.consumeEach { event ->
                service._responses.emit(event)
            }
        }
        catch (c: Throwable) {
            // Cleanup runs on failure or cancellation too, then rethrows so the caller sees the
            // error.
            // Resets the state so subscribers stop showing a stale update once the socket ends,
            // before closing it, which throws when the peer has dropped the socket already.
            service._responses.emit(IdeUpdatesResponse.NoUpdates)
            ws.close()
            throw c
        }
        // On a normal end it does the same reset and close as the failure path, but without
        // rethrowing.
        service._responses.emit(IdeUpdatesResponse.NoUpdates)
        ws.close()
    }
}
