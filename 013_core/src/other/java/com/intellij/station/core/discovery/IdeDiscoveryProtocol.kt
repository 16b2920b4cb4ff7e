/*
 * Discovery protocol for the IDE side of the handshake; its state starts as Uninitialized with
 * this IDE's id and is shown to readers only through the read-only stateFlow.
 */
package com.intellij.station.core.discovery

import com.intellij.station.comms.common.connection.ServiceConnection
import com.intellij.station.comms.common.discovery.DiscoveryProtocol
import com.intellij.station.comms.common.discovery.DiscoveryState
import com.intellij.station.comms.common.discovery.Init
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class IdeDiscoveryProtocol(
  scope: CoroutineScope,
  ideId: String,
) : DiscoveryProtocol(scope) {
  override val discoveryStateFlow: MutableStateFlow<DiscoveryState> =
    MutableStateFlow(IdeDiscoveryState.Uninitialized(ideId))

  override val stateFlow: StateFlow<DiscoveryState> = discoveryStateFlow.asStateFlow()

  /**
   * Starts the handshake by passing an Init message for the given connection to the inherited
   * onMessage.
   */
  fun init(connection: ServiceConnection) = onMessage(connection, Init)
}
