package com.intellij.station.comms.common.api

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.InvocationKind
import kotlin.contracts.contract

/**
Represents a connected websocket client.
Allows sending the Response type, automatically serializing and deserializing Request messages.
 */
interface TypedWebsocketClient<Request, Response> : ClientConnection {
    /**
     * Send a message through the websocket channel, returns when the message has been sent
     */
    suspend fun send(data: Response)

    /**
     * Close the channel, returns when the close has been confirmed.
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
