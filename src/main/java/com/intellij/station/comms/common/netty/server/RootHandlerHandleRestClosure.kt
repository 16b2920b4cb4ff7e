/*
 * Handles one REST request as a suspend lambda: the handler's result is encoded by the codec and
 * sent as an OK response with the codec's content type, and a null result is sent as a zero-length
 * body.
 */
package com.intellij.station.comms.common.netty.server

import com.intellij.station.comms.common.api.Codec
import com.intellij.station.comms.common.api.HttpContextWithResponse
import com.intellij.station.comms.common.api.StationRestRequestHandler
import io.netty.channel.ChannelHandlerContext
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

/**
 * Runs a REST handler and writes its encoded response, or reports the failure.
 */
internal class RootHandlerHandleRestClosure<Request : Any, Response : Any>(
  private val handler: StationRestRequestHandler<Request, Response>,
  private val parsedData: Request,
  private val httpContext: HttpContextWithResponse,
  private val codec: Codec<Request, Response>,
  private val rootHandler: RootHandler,
  private val context: ChannelHandlerContext,
  private val uri: String?,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      val responseData = handler.handle(parsedData, httpContext)
      val encoded = if (responseData != null) codec.encodeResponse(responseData) else ByteArray(0)
      httpContext.ok(codec.contentType, encoded)
    }
    catch (e: Throwable) {
      // Every Throwable is handed to RootHandler to log and answer, including cancellation.
      // Cancellation is then rethrown, so the coroutine still ends as cancelled.
      rootHandler.logErrorAndSendResponse(context, e, uri!!)
      if (e is CancellationException) throw e
    }
  }
}
