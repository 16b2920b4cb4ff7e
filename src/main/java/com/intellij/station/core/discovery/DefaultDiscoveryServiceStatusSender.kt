/*
 * Repeatedly sends the discovery service's status over the websocket while the caller's scope is
 * active and the socket stays connected.
 */
package com.intellij.station.core.discovery

import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.discovery.DiscoveryMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class DefaultDiscoveryServiceStatusSender(
    private val ws: TypedWebsocketClient<DiscoveryMessage, DiscoveryMessage>,
    private val service: DefaultDiscoveryService,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Both conditions are checked only between sends, so a disconnect is noticed after the
        // current delay. The first status is sent without waiting.
        while (scope.coroutineContext.isActive && ws.isConnected.value) {
            DefaultDiscoveryService.logger.debug("Sending status message to Toolbox")
            ws.send(service.buildStatus())
            delay(service.statusPeriod)
        }
    }
}
