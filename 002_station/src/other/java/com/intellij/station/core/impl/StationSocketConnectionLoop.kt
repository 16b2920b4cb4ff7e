/*
 * Keeps a typed websocket connection to a station service alive, reconnecting after each
 * disconnect or failure. Each pass of connectWithRetries on the IO dispatcher runs
 * beforeConnection, handleConnection on the open socket, finishConnection, then handleError for
 * any throwable and a reconnectionDelayMs pause. Only a rethrown cancellation stops the loop.
 */
package com.intellij.station.core.impl

import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.StationServicesClient
import com.intellij.station.comms.common.api.TypedWebsocketClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

abstract class StationSocketConnectionLoop<Request, Response>(
  private val name: String,
  private val metaInfo: ServiceMetaInfo<Request, Response>,
) {
  /**
   * Class of the last reported failure, so repeated failures of one class are reported once.
   */
  private var lastExceptionType: Class<*>? = null

  protected open val reconnectionDelayMs: Long = 5000

  suspend fun connectWithRetries(client: StationServicesClient) = withContext(Dispatchers.IO) {
    while (true) {
      coroutineContext.ensureActive()

      try {
        if (logger.isDebugEnabled)
          logger.debug("Performing $name connection to Toolbox")
        beforeConnection()
        try {
          client.websocket(metaInfo).use {
            // coroutineScope waits for every coroutine launched by handleConnection before use
            // closes the socket.
            coroutineScope {
              handleConnection(it)
            }
          }
        }
        finally {
          // Runs even when opening the socket or handling it fails.
          finishConnection()
        }
        logger.info("$name connection disconnected normally")
      }
      catch (t: Throwable) {
        handleError(t)
      }

      // reached only if handleError did not rethrow
      delay(reconnectionDelayMs)
    }
  }

  protected abstract suspend fun CoroutineScope.handleConnection(ws: TypedWebsocketClient<Response, Request>)

  protected open suspend fun beforeConnection() {}

  protected open suspend fun finishConnection() {}

  protected open suspend fun handleError(t: Throwable) {
    if (t is CancellationException) {
      if (logger.isDebugEnabled)
        logger.debug("$name connection cancelled")
      // Rethrowing out of the catch block ends connectWithRetries instead of retrying.
      throw t
    }
    // report only when the exception type differs from the previous one
    if (t::class.java != lastExceptionType) {
      defaultHandleException(name, t)
      lastExceptionType = t::class.java
    }
  }
}
