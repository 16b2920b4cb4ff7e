/*
 * Upgrades one connection to a websocket as a suspend lambda, in a fixed order. It first waits for
 * the handshake response on the channel, then appends a WebSocketClientImpl to the pipeline and
 * inserts a frame aggregator directly in front of it, and only then calls the request handler. The
 * handler receives clientScope, not the scope passed to invoke.
 */
package com.intellij.station.comms.common.netty.server

import com.intellij.station.comms.common.api.Codec
import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.netty.util.awaitSuspend
import com.intellij.station.comms.common.netty.websocket.WebSocketClientImpl
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker
import kotlinx.coroutines.CoroutineScope

/**
 * Completes the websocket handshake, installs the client handler and notifies the request handler.
 */
internal class RootHandlerHandleWebsocketClosure<Request, Response>(
  private val handshaker: WebSocketServerHandshaker,
  private val context: ChannelHandlerContext,
  private val request: FullHttpRequest,
  private val uri: String,
  private val codec: Codec<Request, Response>,
  private val handler: StationWebsocketRequestHandler<Request, Response>,
  private val clientScope: CoroutineScope,
  private val httpContext: HttpContext,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Suspends until the handshake future completes; the pipeline is not changed before that.
    handshaker.handshake(context.channel(), request).awaitSuspend()
    val client = WebSocketClientImpl("handler for $uri", context.channel(), codec)
    // Added at the end of the pipeline, so any handlers already present stay ahead of it.
    context.pipeline().addLast(client)
    // frames are aggregated before they reach the client handler
    context.pipeline().addBefore(
      context.pipeline().context(client).name(),
      "WebSocketFrameAggregator",
      WebSocketFrameAggregator(RootHandler.maxContentLength)
    )
    // Called last, so the client is already wired into the pipeline when the handler first sees
    // it.
    handler.connected(clientScope, client, httpContext)
  }
}
