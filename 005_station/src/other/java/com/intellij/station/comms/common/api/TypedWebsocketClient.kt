/*
 * Runs the block with this client, then closes the client even if the block throws.
 */
package com.intellij.station.comms.common.api

public suspend inline fun <T,U> TypedWebsocketClient<T,U>.use(block: suspend (TypedWebsocketClient<T,U>) -> Unit) {
    try {
        block(this)
    } finally {
        close()
    }
}
