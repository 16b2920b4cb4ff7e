/*
 * A typed websocket session that delivers incoming messages on a channel, exposes connection state
 * as a StateFlow, and suspends while sending or closing.
 */
package com.intellij.station.comms.common.api

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.StateFlow

interface TypedWebsocketClient<ReceiveType, SendType : Any> {
	val isConnected: StateFlow<Boolean>
	val incomingMessages: ReceiveChannel<ReceiveType>
	suspend fun send(message: SendType)
	suspend fun close()

}
