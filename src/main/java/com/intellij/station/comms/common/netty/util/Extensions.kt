/*
 * Adapts Netty futures and channel lifetime to Kotlin coroutines. awaitSuspend suspends until the
 * future's listener fires, returning its result or throwing its cause; the ChannelFuture overload
 * reuses it and yields the channel, and boundedScope ties a child scope to the channel's close
 * future.
 */
package com.intellij.station.comms.common.netty.util

import io.netty.buffer.ByteBuf
import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import io.netty.util.concurrent.Future
import io.netty.util.concurrent.GenericFutureListener
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * No cancellation handler is registered, so cancelling the waiting caller leaves the listener
 * attached to the future.
 */
suspend fun <T> Future<T>.awaitSuspend(): T = suspendCancellableCoroutine { out: CancellableContinuation<T> ->
    this@awaitSuspend.addListener(object : GenericFutureListener<Future<T>> {
        override fun operationComplete(future: Future<T>) {
            if (future.isSuccess) {
                out.resume(future.get())
            } else {
                out.resumeWithException(future.cause())
            }
        }
    })
}

/**
 * The cast picks the generic overload, avoiding recursion into this one; the null result is
 * discarded for channel().
 */
suspend fun ChannelFuture.awaitSuspend(): Channel = (this as Future<Void>).awaitSuspend().let { this@awaitSuspend.channel() }

// The returned scope is a child of parentScope and is cancelled when the channel closes.
fun Channel.boundedScope(parentScope: CoroutineScope, name: String?): CoroutineScope {
    // A separate child Job lets this scope be cancelled without cancelling the parent, while
    // parent cancellation still reaches it.
    val coroutineContext: CoroutineContext = parentScope.coroutineContext + Job(parentScope.coroutineContext.job)
    val scopedContext = coroutineContext + if (name != null) CoroutineName(name) else EmptyCoroutineContext
    return CoroutineScope(scopedContext).also { clientScope ->
        closeFuture().addListener { clientScope.cancel("Channel closed") }
    }
}

/**
 * Consumes every readable byte, advancing readerIndex; an empty buffer gives a zero-length array.
 */
fun ByteBuf.readAllToArray(): ByteArray = ByteArray(readableBytes()).also { readBytes(it) }
