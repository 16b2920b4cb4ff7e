/*
 * Keeps a websocket connection to a service open on the IO dispatcher, reconnecting after a fixed
 * delay whenever it ends or fails, until the coroutine is cancelled. Subclasses supply the session
 * in handleConnection and may hook beforeConnection and finishConnection around each attempt.
 * Failures go to handleError, which logs a warning only when the exception class differs from the
 * last one logged.
 */
package com.intellij.station.core.impl

import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.StationServicesClient
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.api.use
import com.intellij.station.comms.common.utils.StationConstants
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import java.net.ConnectException
import java.net.SocketException
import java.nio.file.NoSuchFileException
import java.util.concurrent.CancellationException

abstract class StationSocketConnectionLoop<Request, Response>(
  private val name: String,
  private val metaInfo: ServiceMetaInfo<Request, Response>,
) {
  /**
   * Class of the last failure that was logged; a successful session resets it to null, so a repeat
   * of the same failure logs again.
   */
  private var lastExceptionType: Class<*>? = null

  protected open val reconnectionDelayMs: Long = 5000

  suspend fun connectWithRetries(client: StationServicesClient) {
    withContext(Dispatchers.IO) {
      while (true) {
        coroutineContext.ensureActive()
        runCatching {
          if (logger.isDebugEnabled) logger.debug("Performing $name connection to Toolbox")
          beforeConnection()
          try {
            client.websocket(metaInfo).use { ws ->
              coroutineScope {
                handleConnection(ws)
                logger.info("$name connection successfully established")
                lastExceptionType = null
              }
            }
          }
          finally {
            // Runs whether handleConnection returns or throws, and before handleError sees the
            // failure.
            finishConnection()
          }
          logger.info("$name connection disconnected normally")
        }.onFailure {
          handleError(it)
        }
        // The same wait follows both a normal disconnect and a failure.
        delay(reconnectionDelayMs)
      }
    }
  }

  protected abstract suspend fun CoroutineScope.handleConnection(ws: TypedWebsocketClient<Response, Request>)

  protected open suspend fun beforeConnection() {}

  protected open suspend fun finishConnection() {}

  protected open suspend fun handleError(t: Throwable) {
    when (t) {
      is CancellationException -> {
        if (logger.isDebugEnabled) {
          logger.debug("$name connection cancelled")
        }
        // Rethrowing escapes onFailure and ends the retry loop.
        throw t
      }
      else -> {
        // Example: two consecutive ConnectExceptions give one warning; a following SocketException
        // gives another.
        if (t::class.java != lastExceptionType) {
          if (t.shouldLogWithoutStack()) {
            logger.warn("$name connection failed with ${t.formatExceptionName()} (${t.message})")
          }
          else {
            logger.warn("$name connection failed with exception", t)
          }
          lastExceptionType = t::class.java
        }
      }
    }
  }

  /**
   * Example: a SocketException caused by a ConnectException yields
   * "SocketException(ConnectException)".
   */
  private fun Throwable.formatExceptionName(): String {
    val cause = cause
    return if (cause != null) {
      "${this::class.java.simpleName}(${cause.formatExceptionName()})"
    }
    else {
      this::class.java.simpleName
    }
  }

  /**
   * Walks the cause chain; on macOS any SocketException is logged without a stack trace.
   */
  private fun Throwable.shouldLogWithoutStack(): Boolean {
    return when (this) {
      is NoSuchFileException -> true
      is ConnectException -> true
      is SocketException -> StationConstants.isMac || (cause?.shouldLogWithoutStack() ?: false)
      else -> cause?.shouldLogWithoutStack() ?: false
    }
  }
}
