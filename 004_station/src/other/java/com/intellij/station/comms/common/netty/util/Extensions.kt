/*
 * Bridges Netty's callback futures and channels into coroutines. awaitSuspend suspends until a
 * future completes; the ChannelFuture variant reuses it and then returns the channel. boundedScope
 * ties a scope's lifetime to a channel, and readAllToArray drains a buffer.
 */
package com.intellij.station.comms.common.netty.util

import io.netty.buffer.ByteBuf
import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import io.netty.util.concurrent.Future
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Resumes from the completion listener, which Netty also runs when the future has already
 * finished; a failure rethrows the future's cause.
 */
suspend fun <T> Future<T>.awaitSuspend(): T = suspendCancellableCoroutine { continuation ->
  addListener { future: Future<T> ->
    if (future.isSuccess) {
      continuation.resume(future.get())
    }
    else {
      continuation.resumeWithException(future.cause())
    }
  }
}

suspend fun ChannelFuture.awaitSuspend(): Channel {
  // Delegate to the generic Future overload rather than recursing into this one
  @Suppress("UNCHECKED_CAST")
  (this as Future<Void>).awaitSuspend()
  return channel()
}

fun Channel.boundedScope(parentScope: CoroutineScope, name: String? = null): CoroutineScope {
  // The child Job makes cancelling the parent cancel this scope, while closing the channel cancels
  // only this scope.
  val context = parentScope.coroutineContext + Job(parentScope.coroutineContext.job)
  val clientScope = CoroutineScope(context + (name?.let { CoroutineName(it) } ?: EmptyCoroutineContext))
  closeFuture().addListener { clientScope.cancel("Channel closed") }
  return clientScope
}

fun ByteBuf.readAllToArray(): ByteArray {
  // Reading advances the reader index, so the buffer is left with no readable bytes.
  val result = ByteArray(readableBytes())
  readBytes(result)
  return result
}
