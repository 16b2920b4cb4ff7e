package com.intellij.station.comms.common.api

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.StateFlow

/**
 * Client WebSocket implementation
 */
interface TypedWebsocketClient<Request, Response> {
  /**
   * Current connection state
   */
  val isConnected: StateFlow<Boolean>
  /**
   * Incoming messages are typed as Request and send takes Response, so the two type roles are
   * swapped relative to the names on this side.
   */
  val incomingMessages: ReceiveChannel<Request>

  /**
   * Sends [message] over the connection and awaits for transmission completion
   */
  suspend fun send(message: Response)

  /**
   * Gracefully close the typed connection and release the resources
   */
  suspend fun close()
}
