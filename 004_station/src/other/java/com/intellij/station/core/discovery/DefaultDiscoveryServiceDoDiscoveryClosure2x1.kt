package com.intellij.station.core.discovery

import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.discovery.DiscoveryMessage
import com.intellij.station.comms.common.discovery.StationHello
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.consumeEach

internal class DefaultDiscoveryServiceDoDiscoveryClosure2x1(
  private val ws: TypedWebsocketClient<DiscoveryMessage, DiscoveryMessage>,
  private val service: DefaultDiscoveryService,
  private val sessionScope: CoroutineScope,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // This loop returns only when the incoming channel closes, which ends the session.
    ws.incomingMessages.consumeEach {
      when (it) {
        is StationHello -> {
          // Each StationHello replaces the current connection; the title is always left empty.
          service.stateFlow.value = StationConnection(
            stationTitle = "",
            stationVersion = it.version,
            knownEndpoints = it.knownEndpoints
          )
        }
        else -> {
          DefaultDiscoveryService.logger.warn("Unexpected message from Toolbox discovery: $it")
        }
      }
    }

    // Incoming messages ended: drop the connection and stop the enclosing scope
    service.stateFlow.value = null
    // Cancelling the session's jobs also stops the sibling outbound job once the socket has closed,
    // so the session ends and discovery reconnects.
    sessionScope.coroutineContext.cancelChildren()
  }
}
