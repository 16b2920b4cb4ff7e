/*
 * Routes each aggregated HTTP request to the service registered for its URI path. When no service
 * is found, or the service declines the request, it answers 404 with a failure header and closes.
 * REST services get the body decoded by their codec and then run in a coroutine that lives no
 * longer than the channel. Websocket services get a handshaker and a coroutine on the unconfined
 * dispatcher. Exceptions thrown synchronously while dispatching produce an empty 500 response, and
 * the connection is closed.
 */
package com.intellij.station.comms.common.netty.server

import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.api.Codec
import com.intellij.station.comms.common.api.StationRestRequestHandler
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.netty.util.SimpleChannelInboundHandlerAdapter
import com.intellij.station.comms.common.netty.util.boundedScope
import com.intellij.station.comms.common.netty.util.readAllToArray
import com.intellij.station.comms.common.utils.StationConstants

import io.netty.channel.ChannelFutureListener.CLOSE
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpResponseStatus.INTERNAL_SERVER_ERROR
import io.netty.handler.codec.http.HttpResponseStatus.NOT_FOUND
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory

import java.net.URI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.slf4j.LoggerFactory

class RootHandler(
  private val scope: CoroutineScope,
  private val hostApplication: ServicesServerHostApplication
) : SimpleChannelInboundHandlerAdapter<FullHttpRequest>() {
  /**
   * Empty websocket URL, no subprotocols, extensions disabled, and frames limited to
   * maxContentLength bytes of payload.
   */
  private val factory = WebSocketServerHandshakerFactory("", null, false, maxContentLength)

  override fun messageReceived(context: ChannelHandlerContext, message: FullHttpRequest) {
    if (logger.isDebugEnabled) {
      logger.debug("Message received: $message")
    }
    val uri = URI.create(message.uri())
    val handler = hostApplication.getServiceForEndpoint(uri.path)
    val contextBase = message.toContext()
    // accept is consulted only when a handler exists, because of the short-circuit on null. Both
    // failure cases share the same 404 response.
    if (handler == null || !handler.accept(contextBase)) {
      if (handler == null) {
        logger.info("Handler for address ${uri.path} not found")
      } else {
        logger.info("Handler for address ${uri.path} rejected the request")
      }
      val response = response(NOT_FOUND)
      response.headers().add(StationConstants.stationFailureHeader, StationConstants.unknownEndpointValue)
      context.writeAndFlush(response).addListener(CLOSE)
      return
    }
    try {
      when (handler) {
        is StationRestRequestHandler<*, *> -> {
          // The wildcard types are cast to Any so the generic helper can be called. The handler's
          // own codec keeps request and response types consistent.
          @Suppress("UNCHECKED_CAST")
          handleRest(context, message, handler as StationRestRequestHandler<Any, Any>)
        }

        is StationWebsocketRequestHandler<*, *> -> {

          @Suppress("UNCHECKED_CAST")
          handleWebsocket(context, message, handler as StationWebsocketRequestHandler<Any?, Any?>)
        }
      }
    } catch (t: Throwable) {
      // Only exceptions raised before the coroutine is launched land here, such as a failing
      // decode. Work inside the launched coroutine is not covered by this catch.
      logErrorAndSendResponse(context, t, uri.toString())
    }
  }

  /**
   * Logs with the stack trace, then sends an empty 500 and closes the channel once the write
   * completes.
   */
  internal fun logErrorAndSendResponse(context: ChannelHandlerContext, throwable: Throwable, uri: String) {
    logger.error("Exception while handling a request to $uri", throwable)
    val response = response(INTERNAL_SERVER_ERROR)
    context.writeAndFlush(response).addListener(CLOSE)
  }


  private fun <Request : Any, Response : Any> handleRest(
    context: ChannelHandlerContext,
    request: FullHttpRequest,
    handler: StationRestRequestHandler<Request, Response>
  ) {
    // The whole readable body is copied into an array before decoding.
    val data = request.content().readAllToArray()
    val codec: Codec<Request, Response> = handler.metaInfo.codec
    val parsedData = codec.decodeRequest(data)
    val httpContext = request.toContext(context)
    val uri = request.uri()
    // the request coroutine lives no longer than the channel
    val requestScope = context.channel().boundedScope(scope, "Request handler for $uri")

    // This method returns as soon as the coroutine is launched, so the response is written
    // asynchronously.
    requestScope.launch(block = RootHandlerHandleRestClosure(handler, parsedData, httpContext, codec, this, context, uri))
  }

  private fun <Request, Response> handleWebsocket(
    context: ChannelHandlerContext,
    request: FullHttpRequest,
    handler: StationWebsocketRequestHandler<Request, Response>
  ) {
    val handshaker = factory.newHandshaker(request)
    // A null handshaker means the requested websocket version is unsupported. Netty then replies
    // with Upgrade Required and its supported version header.
    if (handshaker == null) {
      WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(context.channel())
      return
    }
    // The peer may already have disconnected, in which case no coroutine is started.
    if (!context.channel().isOpen) {
      return
    }
    val httpContext = request.toContext()
    val codec: Codec<Request, Response> = handler.metaInfo.codec
    val uri = request.uri()

    val clientScope = context.channel().boundedScope(scope, "Websocket handler for $uri")
    // Unconfined starts the closure on the calling event-loop thread and keeps it there until its
    // first suspension.
    clientScope.launch(
      Dispatchers.Unconfined,
      block = RootHandlerHandleWebsocketClosure(handshaker, context, request, uri, codec, handler, clientScope, httpContext)
    )
  }

  @Deprecated("Deprecated in Java")
  override fun exceptionCaught(ctx: ChannelHandlerContext?, cause: Throwable?) {
    logger.error("Exception in handler: ${cause?.message}", cause)
  }

  companion object {
    private val logger = LoggerFactory.getLogger(Companion::class.java)

    /**
     * 1024 * 1024 * 10 = 10,485,760 bytes (10 MiB).
     */
    internal const val maxContentLength = 1024 * 1024 * 10


    private fun response(status: HttpResponseStatus): FullHttpResponse {
      val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status)
      // The body is empty, so Content-Length is 0, which lets the client finish reading before the
      // close.
      response.headers()[HttpHeaderNames.CONTENT_LENGTH] = response.content().readableBytes()
      return response
    }
  }
}
