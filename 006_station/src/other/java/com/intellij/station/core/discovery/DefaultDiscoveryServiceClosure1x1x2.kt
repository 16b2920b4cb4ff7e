package com.intellij.station.core.discovery

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

/**
 * Publishes a [StationConnection] to [DefaultDiscoveryService.stateFlow] whenever the
 * discovery protocol reports a connected state, for as long as the enclosing coroutine scope lives.
 */
internal class DefaultDiscoveryServiceClosure1x1x2(
  private val discoveryProtocol: IdeDiscoveryProtocol,
  private val service: DefaultDiscoveryService,
  private val connectionId: String,
) : suspend CoroutineScope.() -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    discoveryProtocol.stateFlow.collectLatest { state ->
      if (state is IdeDiscoveryState.Connected) {
        val connection = StationConnection(
          connectionId = connectionId,
          ideVersion = state.hello.version,
          knownEndpoints = state.hello.knownEndpoints
        )
        service.stateFlow.value = connection
      }
    }
  }
}
