/*
 * Sends typed service calls to a local station process over a Unix domain socket using Netty,
 * opening a new connection for every call. Both entry points pick a socket path, refuse sockets
 * writable by group or others on Linux, and add the subclass-supplied headers. A plain request
 * sends one HTTP POST carrying the codec-encoded body, waits for the single aggregated response,
 * turns its status into an exception or a result, and closes the connection. A websocket call
 * builds the same pipeline plus a handshaker and hands the rest to a connector object.
 */
package com.intellij.station.comms.common.netty.client

import com.intellij.station.comms.common.StationHttpException
import com.intellij.station.comms.common.StationUnknownEndpointException
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.StationServicesClient
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.netty.util.awaitSuspend
import com.intellij.station.comms.common.netty.util.readAllToArray
import com.intellij.station.comms.common.netty.util.SingleMessageFutureChannelInboundHandler
import com.intellij.station.comms.common.utils.StationConstants
import io.netty.bootstrap.Bootstrap
import io.netty.channel.ChannelInitializer
import io.netty.channel.EventLoopGroup
import io.netty.channel.socket.nio.NioDomainSocketChannel
import io.netty.handler.codec.http.DefaultFullHttpRequest
import io.netty.handler.codec.http.DefaultHttpHeaders
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpClientCodec
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpResponse
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory
import io.netty.handler.codec.http.websocketx.WebSocketVersion
import java.net.URI
import java.net.UnixDomainSocketAddress
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import io.netty.buffer.Unpooled
import org.slf4j.Logger
import org.slf4j.LoggerFactory

public abstract class StationServicesClientBase(
  private val remoteEndpointMain: UnixDomainSocketAddress,
  private val group: EventLoopGroup,
  private val additionalEndpoint: UnixDomainSocketAddress? = null
) : StationServicesClient {
  /**
   * Read on every call, so a subclass may return different headers each time.
   */
  abstract val extraHeaders: Map<String, String>

  companion object {
    private val logger: Logger = LoggerFactory.getLogger(Companion::class.java)
    // 10 * 1024 * 1024 = 10,485,760 bytes: the limit on an aggregated HTTP response body in
    // request, and the maximum websocket frame payload given to the handshaker.
    private val maximumBodySize = 10 * 1024 * 1024 // 10MB
  }

  /**
   * The main path wins whenever its file exists. The additional path is used only when the main
   * one is missing and it exists. If neither exists, the main path is returned, so the later
   * connect fails against it.
   */
  private fun getEndpointToUse(): UnixDomainSocketAddress {
    if (Files.exists(remoteEndpointMain.path)) return remoteEndpointMain
    if (additionalEndpoint != null && Files.exists(additionalEndpoint.path)) return additionalEndpoint
    return remoteEndpointMain
  }

  /**
   * On Linux a socket with mode 0660 has GROUP_WRITE and is rejected, while 0600 passes. On file
   * systems without POSIX attributes the check is skipped.
   */
  private fun checkSocketPermissions(endpoint: UnixDomainSocketAddress) {
    if (!StationConstants.isLinux()) return
    val perms = try {
      Files.getPosixFilePermissions(endpoint.path)
    }
    catch (ex: UnsupportedOperationException) {
      // POSIX permissions not supported, skip check
      logger.trace("POSIX permissions not supported for station socket", ex)
      return
    }
    if (perms.any { it == PosixFilePermission.OTHERS_WRITE || it == PosixFilePermission.GROUP_WRITE }) {
      throw IllegalStateException("Unexpected too-wide permissions on station socket, will not proceed")
    }
  }

  override suspend fun <Request, Response> request(metaInfo: ServiceMetaInfo<Request, Response>, request: Request): Response {
    val endpoint = getEndpointToUse()
    checkSocketPermissions(endpoint)
    val data = metaInfo.codec.encodeRequest(request)

    val bootstrap = Bootstrap()
    bootstrap.group(this.group)
      .channel(NioDomainSocketChannel::class.java)
    val requestURI = buildUri(metaInfo, "http")

    val httpRequest = DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, requestURI.toString(), Unpooled.wrappedBuffer(data))
    // The length comes from the wrapped buffer, so a 12-byte encoded request gives Content-Length
    // 12.
    httpRequest.headers().set(HttpHeaderNames.CONTENT_LENGTH, httpRequest.content().readableBytes())
    for ((k, v) in extraHeaders) {
      httpRequest.headers().add(k, v)
    }
    // The aggregator ahead of this handler merges the response parts into one FullHttpResponse,
    // which completes the handler's future.
    val responseFutureHandler = SingleMessageFutureChannelInboundHandler(FullHttpResponse::class.java)
    bootstrap.handler(object : ChannelInitializer<NioDomainSocketChannel>() {
      override fun initChannel(ch: NioDomainSocketChannel) {
        val p = ch.pipeline()
        p.addLast(HttpClientCodec(),
                  HttpObjectAggregator(maximumBodySize),
                  responseFutureHandler)
      }
    })

    // If connect fails, the exception propagates here, before any channel exists to close.
    val channel = bootstrap.connect(endpoint).awaitSuspend()

    return try {
      channel.writeAndFlush(httpRequest).awaitSuspend()
      // The future's value is asserted non-null.
      val response = responseFutureHandler.future.await()!!
      throwOnBadResponse(requestURI, response)
      metaInfo.codec.decodeResponse(response.content().readAllToArray())
    }
    catch (e: Throwable) {
      channel.close().awaitSuspend()
      responseFutureHandler.close()
      throw e
    }.also {
      channel.close().awaitSuspend()
      responseFutureHandler.close()
    }
  }

  override suspend fun <Request, Response> websocket(metaInfo: ServiceMetaInfo<Request, Response>): TypedWebsocketClient<Response, Request> {
    val endpoint = getEndpointToUse()
    checkSocketPermissions(endpoint)

    val bootstrap = Bootstrap()
    bootstrap.group(this.group)
      .channel(NioDomainSocketChannel::class.java)
    val requestURI = buildUri(metaInfo, "ws")
    val headers = DefaultHttpHeaders()
    for ((k, v) in extraHeaders) {
      headers.add(k, v)
    }
    val handshaker = WebSocketClientHandshakerFactory.newHandshaker(requestURI, WebSocketVersion.V13, null, true,
                                                                    headers,
                                                                    maximumBodySize)
    // This aggregator only needs to hold the handshake response, hence the 8192-byte limit.
    val responseFutureHandler = SingleMessageFutureChannelInboundHandler(FullHttpResponse::class.java)
    bootstrap.handler(object : ChannelInitializer<NioDomainSocketChannel>() {
      override fun initChannel(ch: NioDomainSocketChannel) {
        val p = ch.pipeline()
        p.addLast(HttpClientCodec(),
                  HttpObjectAggregator(8192),
                  responseFutureHandler)
      }
    })
    // The connector is the block that withContext runs on the unconfined dispatcher. It receives
    // this client, so it can reach throwOnBadResponse, and its result is returned as the websocket
    // client.
    return withContext(Dispatchers.Unconfined,
                       StationServicesClientBaseWebsocketConnector(bootstrap, endpoint, responseFutureHandler, requestURI, metaInfo, handshaker, this))
  }

  private fun buildUri(metaInfo: ServiceMetaInfo<*, *>, protocol: String): URI {
    val requestURI = URI.create(protocol + "://remote" + metaInfo.endpoint)
    return requestURI
  }

  internal fun throwOnBadResponse(requestURI: URI, response: HttpResponse) {
    // Only 100, 101 and 200 are accepted. Any other status, including 204 or a 404 without the
    // failure header, falls through to StationHttpException.
    when (response.status().code()) {
      100,
      101, // handshake
      200 -> return
      404 -> {
        // Only a 404 carrying the station failure header with the unknown-endpoint value becomes
        // StationUnknownEndpointException.
        if (response.headers().get(StationConstants.stationFailureHeader) == StationConstants.unknownEndpointValue) {
          throw StationUnknownEndpointException("Endpoint for $requestURI not found")
        }
      }
    }
    throw StationHttpException(response.status().code(), "HTTP error on $requestURI: ${response.status().code()} ${response.status().reasonPhrase()}")
  }

}
