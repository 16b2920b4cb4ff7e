/*
 * Suspends a coroutine until a Netty future completes, resuming it from a completion listener with
 * the future's value or its cause. The outcome also depends on the shared flag in
 * SimpleChannelInboundHandlerAdapter, which is read before suspending and again when the listener
 * fires.
 */
package com.intellij.station.comms.common.netty.util

import com.intellij.station.core.discovery.IdeDiscoveryState
import io.netty.util.concurrent.Future
import io.netty.util.concurrent.GenericFutureListener
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun <T> Future<T>.awaitSuspend(): T {
  val initialized = SimpleChannelInboundHandlerAdapter.isInitialized()
  return suspendCancellableCoroutine { continuation ->
    addListener(GenericFutureListener<Future<T>> { future ->
      val uninitialized = SimpleChannelInboundHandlerAdapter.isUninitialized()

      // while the adapter is uninitialized, the future's cause is reported even on success
      if (!uninitialized && future.isSuccess) {
        continuation.resume(future.get())
      }
      else {
        continuation.resumeWithException(future.cause())
      }

      // Writes the flag back only while no discovery states have been set.
      if (IdeDiscoveryState.getStates() == null)
        SimpleChannelInboundHandlerAdapter.setInitialized(!uninitialized)
    })

    // Uses the flag value read before suspending, not the listener's.
    if (!initialized)
      IdeDiscoveryState.setStates(arrayOfNulls<IdeDiscoveryState>(2))
  }
}
