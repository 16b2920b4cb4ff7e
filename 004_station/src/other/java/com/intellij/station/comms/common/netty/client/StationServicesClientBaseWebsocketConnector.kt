/*
 * Opens a websocket connection to a station service. It connects the bootstrap to the client's
 * remote endpoint, sends the handshake, waits for the HTTP upgrade response through a
 * single-message handler and checks its status before finishing the handshake. If the handshake or
 * the response check fails, the channel is closed and the error is rethrown. On success, a
 * websocket client using the service's codec is added to the channel pipeline and returned.
 */
package com.intellij.station.comms.common.netty.client

import com.intellij.station.comms.common.StationHttpException
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.netty.util.awaitSuspend
import com.intellij.station.comms.common.netty.util.SingleMessageFutureChannelInboundHandler
import com.intellij.station.comms.common.netty.websocket.WebSocketClientImpl

import io.netty.bootstrap.Bootstrap
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker

import java.net.URI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.await

internal class StationServicesClientBaseWebsocketConnector(
  private val bootstrap: Bootstrap,
  private val client: StationServicesClientBase,
  private val responseFutureHandler: SingleMessageFutureChannelInboundHandler<FullHttpResponse>,
  private val uri: URI,
  private val metaInfo: ServiceMetaInfo<*, *>,
  private val handshaker: WebSocketClientHandshaker
) : suspend (CoroutineScope) -> BaseWebSocketClient<*> {

  override suspend fun invoke(scope: CoroutineScope): BaseWebSocketClient<*> {
    val channel = bootstrap.connect(client.remoteEndpoint).awaitSuspend()

    // `use` closes the response handler when the block exits, whether it finishes normally or
    // throws.
    responseFutureHandler.use {
      val response = runCatching {
        // Handshake
        handshaker.handshake(channel).awaitSuspend()
        // Suspends until the handler delivers the upgrade response, and asserts that the response
        // is non-null.
        val response = responseFutureHandler.future.await()!!
        client.throwOnBadResponse(uri, response)
        response
      }.onFailure {
        // A failed write or a bad status closes the channel too, so that no connection is left open.
        channel.close()
      }.getOrThrow().also {
        // Runs only after the response passed throwOnBadResponse.
        handshaker.finishHandshake(channel, it)
      }

      // verify the handshake is complete
      if (!handshaker.isHandshakeComplete) {
        channel.close()
        val statusCode = response.status().code()
        throw StationHttpException(statusCode,
                                   "Websocket handshake failed: ${response.status().reasonPhrase()}")
      }
    }

    val baseWebSocketClient = WebSocketClientImpl("ws client to $uri", channel, metaInfo.codec)

    // Appended at the tail of the pipeline, after every existing handler.
    channel.pipeline().addLast(baseWebSocketClient)

    return baseWebSocketClient
  }
}
