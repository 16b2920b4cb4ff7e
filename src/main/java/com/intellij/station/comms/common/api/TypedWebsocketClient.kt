package com.intellij.station.comms.common.api

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.StateFlow
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.InvocationKind
import kotlin.contracts.contract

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

/**
 * Closes the client whether block returns normally or throws, like the standard use on Closeable.
 */
@OptIn(ExperimentalContracts::class)
suspend inline fun <Request, Response, R> TypedWebsocketClient<Request, Response>.use(block: suspend (TypedWebsocketClient<Request, Response>) -> R): R {
    // The contract lets the caller assign vals inside block, since block runs at most once, in
    // place.
    contract {
        callsInPlace(block, InvocationKind.AT_MOST_ONCE)
    }

    try {
        return block(this)
    } finally {
        // The close runs after block; the exception from block still propagates if close succeeds.
        close()
    }
}
