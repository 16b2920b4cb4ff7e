/*
 * Runs as a suspending block on a coroutine scope: it starts two child coroutines that share the
 * websocket client and discovery service, then logs and calls the success callback.
 */
package com.intellij.station.core.discovery

import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.discovery.DiscoveryMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Starts the inbound and outbound discovery jobs within the provided scope
 * and reports the established connection
 */
internal class DefaultDiscoveryServiceDoDiscoveryClosure2(
  private val successReporter: () -> Unit,
  private val ws: TypedWebsocketClient<DiscoveryMessage, DiscoveryMessage>,
  private val service: DefaultDiscoveryService
) : suspend CoroutineScope.() -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    scope.launch(block = DefaultDiscoveryServiceDoDiscoveryClosure2x1(ws, service, scope))
    scope.launch(block = DefaultDiscoveryServiceDoDiscoveryClosure2x2(ws, service))
    // Both launch calls return without waiting, so success is reported once the jobs are started,
    // not after any message is exchanged.
    DefaultDiscoveryService.logger.info("Discovery connection successfully established")
    successReporter()
  }
}
