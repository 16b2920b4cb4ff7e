/*
 * Runs the block on this client, then closes it, even if the block throws.
 */
package com.intellij.station.comms.common.api

suspend inline fun <T, U, R> TypedWebsocketClient<T, U>.use(block: suspend TypedWebsocketClient<T, U>.() -> R): R {
  try {
    return block(this)
  } finally {
    close()
  }
}
