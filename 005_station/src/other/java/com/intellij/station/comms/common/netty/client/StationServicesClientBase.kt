/*
 * Sends typed requests to station services over a Unix domain socket through Netty, either as one
 * HTTP POST or as a websocket. Each call picks an endpoint and, on Linux, checks the socket file's
 * permissions. It then builds a new Bootstrap on the shared event loop group, with a pipeline of
 * an HTTP codec, an aggregator and a handler that captures one response. `request` encodes with
 * the service codec, checks the status through `throwOnBadResponse` and decodes the body.
 * `websocket` hands the prepared bootstrap to a connector object. Subclasses supply
 * `extraHeaders`, which are copied into every request and handshake.
 */
package com.intellij.station.comms.common.netty.client

import com.intellij.station.comms.common.StationHttpException
import com.intellij.station.comms.common.StationUnknownEndpointException
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.StationServicesClient
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.netty.util.SingleMessageFutureChannelInboundHandler
import com.intellij.station.comms.common.netty.util.awaitSuspend
import com.intellij.station.comms.common.netty.util.readAllToArray
import com.intellij.station.comms.common.utils.Logging
import com.intellij.station.comms.common.utils.StationConstants
import io.netty.bootstrap.Bootstrap
import io.netty.buffer.Unpooled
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
import org.slf4j.Logger

abstract class StationServicesClientBase(
  private val remoteEndpointMain: UnixDomainSocketAddress,
  private val group: EventLoopGroup,
  private val additionalEndpoint: UnixDomainSocketAddress? = null
) : StationServicesClient {

  /**
   * Read again on each call; values are added rather than set, so a name that is already present
   * gets a second entry.
   */
  abstract val extraHeaders: Map<String, String>

  private fun buildUri(metaInfo: ServiceMetaInfo<*, *>, protocol : String): URI {
    val uri = URI.create("$protocol://remote${metaInfo.endpoint}")
    return uri
  }

  /**
   * Prefers the main socket if its file exists, then the additional one, and otherwise still
   * returns the main one so that the connect attempt reports the failure.
   */
  private fun getEndpointToUse(): UnixDomainSocketAddress {
    if (Files.exists(remoteEndpointMain.path)) return remoteEndpointMain
    if (additionalEndpoint != null && Files.exists(additionalEndpoint.path)) return additionalEndpoint
    return remoteEndpointMain // try that connection anyway
  }

  /**
   * Does nothing outside Linux; a missing socket file makes getPosixFilePermissions throw
   * NoSuchFileException, which is not caught here.
   */
  private fun checkSocketPermissions(endpoint: UnixDomainSocketAddress) {
    if (!StationConstants.isLinux) return
    try {
      val tooWidePermissions = Files.getPosixFilePermissions(endpoint.path).any {
        it == PosixFilePermission.OTHERS_WRITE || it == PosixFilePermission.GROUP_WRITE
      }
      if (tooWidePermissions) {
        throw IllegalStateException("Unexpected too-wide permissions on station socket, will not proceed")
      }
    }
    catch (ex: UnsupportedOperationException) {
      // File systems without a POSIX view skip the check instead of failing the call.
      logger.trace("POSIX permissions not supported for station socket", ex)
    }
  }

  override suspend fun <Request : Any, Response : Any> request(metaInfo: ServiceMetaInfo<Request, Response>, request: Request): Response {
    val remoteEndpoint = getEndpointToUse()

    checkSocketPermissions(remoteEndpoint)

    val data = metaInfo.codec.encodeRequest(request)

    val bootstrap = Bootstrap()
    bootstrap.group(group)
      .channel(NioDomainSocketChannel::class.java)

    val uri = buildUri(metaInfo, "http")
    val request = DefaultFullHttpRequest(
      HttpVersion.HTTP_1_1, HttpMethod.POST, uri.toString(), Unpooled.wrappedBuffer(data)
    ).apply {
      // The Content-Length is the encoded request size, taken from the wrapped buffer before any
      // bytes are read.
      headers().set(HttpHeaderNames.CONTENT_LENGTH, content().readableBytes())
      for ((k, v) in extraHeaders) {
        headers().add(k, v)
      }
    }

    // Completes its future with the first aggregated response that reaches the end of the
    // pipeline.
    val responseFutureHandler = SingleMessageFutureChannelInboundHandler<FullHttpResponse>()
    bootstrap.handler(object : ChannelInitializer<NioDomainSocketChannel>() {
      override fun initChannel(ch: NioDomainSocketChannel) {
        val p = ch.pipeline()
        // The aggregator sits after the codec so the handler receives a single FullHttpResponse;
        // bodies above maximumBodySize are rejected by the aggregator.
        p.addLast(
          HttpClientCodec(),
          HttpObjectAggregator(maximumBodySize),
          responseFutureHandler
        )
      }
    })

    val localChannel = bootstrap.connect(remoteEndpoint).awaitSuspend()

    try {
      val responseFuture = localChannel.writeAndFlush(request)
      // Waits for the write to finish before waiting for the response, so a failed write is raised
      // here.
      responseFuture.awaitSuspend()


      val response = responseFutureHandler.future.await()!!
      throwOnBadResponse(uri, response)

      return metaInfo.codec.decodeResponse(response.content().readAllToArray())
    }
    finally {
      // Runs on every path, so each request uses exactly one connection, which is closed even when
      // decoding or status checking throws.
      localChannel.close().awaitSuspend()
      responseFutureHandler.close()
    }
  }

  override suspend fun <Request : Any, Response : Any> websocket(metaInfo: ServiceMetaInfo<Request, Response>): TypedWebsocketClient<Response, Request> {
    val remoteEndpoint = getEndpointToUse()

    checkSocketPermissions(remoteEndpoint)

    val bootstrap = Bootstrap()
    bootstrap.group(group)
      .channel(NioDomainSocketChannel::class.java)

    val uri = buildUri(metaInfo, "ws")

    val headersWs = DefaultHttpHeaders().apply {
      for ((k, v) in extraHeaders) {
        add(k, v)
      }
    }

    val handshaker = WebSocketClientHandshakerFactory.newHandshaker(
      uri, WebSocketVersion.V13, null, true, headersWs
    )

    val responseFutureHandler = SingleMessageFutureChannelInboundHandler<FullHttpResponse>()
    bootstrap.handler(object : ChannelInitializer<NioDomainSocketChannel>() {
      override fun initChannel(ch: NioDomainSocketChannel) {
        val p = ch.pipeline()
        // The 8192-byte limit covers only the handshake response.
        p.addLast(
          HttpClientCodec(),
          HttpObjectAggregator(8192),
          responseFutureHandler
        )
      }
    })

    // The connector is run as the withContext block; Unconfined starts it on the caller's thread
    // until its first suspension.
    return withContext(
      Dispatchers.Unconfined,
      StationServicesClientBaseWebsocketConnector(bootstrap, remoteEndpoint, responseFutureHandler, uri, metaInfo, handshaker, this)
    )
  }

  /**
   * Accepts only 100, 101 and 200, so 204 leads to StationHttpException(204, ...). A 404 becomes
   * StationUnknownEndpointException only when the failure header equals the unknown-endpoint
   * value; any other 404 falls through to StationHttpException.
   */
  protected fun throwOnBadResponse(requestURI : URI, response: HttpResponse) {
    val code = response.status().code()
    when (code) {
      in 100..101, in 200..200 -> return
      404 -> {
        // URL not found
        if (response.headers()[StationConstants.stationFailureHeader] == StationConstants.unknownEndpointValue) {
          throw StationUnknownEndpointException("Endpoint for $requestURI not found")
        }
      }
    }
    throw StationHttpException(code, "HTTP error on $requestURI: $code ${response.status().reasonPhrase()}")
  }

  companion object {
    private val logger: Logger = with(Logging) { myLogger() }

    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes.
     */
    private val maximumBodySize = 10 * 1024 * 1024
  }
}
