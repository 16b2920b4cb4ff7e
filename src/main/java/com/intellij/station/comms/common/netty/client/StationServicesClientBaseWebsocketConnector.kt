/*
 * Connects a channel to a unix socket, runs the websocket upgrade over it and, only when the
 * upgrade succeeds, wraps that channel in a websocket client added to its pipeline. The steps run
 * in a fixed order: connect, send the handshake, await the HTTP reply, check its status, finish
 * the handshake, then build the client.
 */
package com.intellij.station.comms.common.netty.client

import com.intellij.station.comms.common.StationHttpException
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.netty.util.SingleMessageFutureChannelInboundHandler
import com.intellij.station.comms.common.netty.util.awaitSuspend
import com.intellij.station.comms.common.netty.websocket.WebSocketClientImpl
import io.netty.bootstrap.Bootstrap
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker
import java.net.URI
import java.net.UnixDomainSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.await

/**
 * Connects to the unix socket endpoint, performs the websocket handshake and
 * installs the resulting client on the channel pipeline.
 */
internal class StationServicesClientBaseWebsocketConnector<Request, Response>(
  private val bootstrap: Bootstrap,
  private val remoteEndpoint: UnixDomainSocketAddress,
  private val responseFutureHandler: SingleMessageFutureChannelInboundHandler<FullHttpResponse>,
  private val uri: URI,
  private val metaInfo: ServiceMetaInfo<Request, Response>,
  private val handshaker: WebSocketClientHandshaker,
  private val client: StationServicesClientBase,
) : suspend (CoroutineScope) -> TypedWebsocketClient<Response, Request> {

  override suspend fun invoke(scope: CoroutineScope): TypedWebsocketClient<Response, Request> {
    // A failed connect throws here, before any handshake is attempted.
    val channel = bootstrap.connect(remoteEndpoint).awaitSuspend()

    // Kotlin's use closes the response handler after this block, whether the handshake succeeds or
    // throws.
    responseFutureHandler.use {
      try {
        // The handshake write is awaited first, so a failed write throws before the code waits for
        // a reply.
        handshaker.handshake(channel).awaitSuspend()
        val httpResponse = responseFutureHandler.future.await()
        // The status is checked before finishHandshake, so an error reply surfaces through the
        // client's own check.
        client.throwOnBadResponse(uri, httpResponse)
        handshaker.finishHandshake(channel, httpResponse)

        if (!handshaker.isHandshakeComplete) {
          channel.close()

          throw StationHttpException(
            httpResponse.status().code(),
            "Websocket handshake failed: ${httpResponse.status().reasonPhrase()}",
          )
        }
      }
      catch (e: Throwable) {
        // A failed write, a bad status or a refused upgrade closes the connected channel too, so
        // that no connection is left open.
        channel.close()
        throw e
      }
    }
    // The codec is flipped because the returned client's type parameters run in the reverse order
    // of metaInfo's.
    val baseWebSocketClient = WebSocketClientImpl(
      "ws client to $uri",
      channel,
      metaInfo.codec.flip(),
    )

    val pipeline = channel.pipeline()
    // The client is added only after the handshake completes.
    pipeline.addLast(baseWebSocketClient)
    return baseWebSocketClient
  }
}
