/*
 * Holds a connection, a discovery protocol and a response captured at construction, and serves as
 * a suspend callback over a CoroutineScope that delivers that response when invoked.
 */
package com.intellij.station.comms.common.discovery

import com.intellij.station.comms.common.connection.ServiceConnection
import com.intellij.station.comms.common.messages.ServiceMessage
import kotlinx.coroutines.CoroutineScope

// Sends the encoded discovery response over the connection.
internal class DiscoveryProtocolOnMessageNewStateClosure1x1(
  private val connection: ServiceConnection,
  private val protocol: DiscoveryProtocol,
  private val response: DiscoveryMessage,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Encoding happens on each invocation, so every call marshals the response again and pairs the
    // payload with protocol.protocolName.
    connection.send(ServiceMessage(protocol.protocolName, protocol.marshaller.encode(
      response)))
  }
}
