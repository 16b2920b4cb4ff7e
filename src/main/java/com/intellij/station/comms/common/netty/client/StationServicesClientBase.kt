/*
 * Sends requests to station services over a Unix domain socket, either as one HTTP POST with a
 * decoded reply or as a websocket connection. Both paths resolve the socket address anew on each
 * call, check its file permissions, and build a fresh Netty bootstrap on the shared event loop
 * group. The pipeline is an HTTP codec, an aggregator and a handler that completes a future with
 * the first full response. Subclasses supply extra headers that go on every request and handshake.
 */
package com.intellij.station.comms.common.netty.client

import com.intellij.station.comms.common.StationHttpException
import com.intellij.station.comms.common.StationUnknownEndpointException
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.StationServicesClient
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.api.uriString
import com.intellij.station.comms.common.netty.util.SingleMessageFutureChannelInboundHandler
import com.intellij.station.comms.common.netty.util.awaitSuspend
import com.intellij.station.comms.common.netty.util.readAllToArray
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
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory
import io.netty.handler.codec.http.websocketx.WebSocketVersion

import java.net.URI
import java.net.UnixDomainSocketAddress
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.future.await

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The address supplier is called once per request or websocket call, so the chosen socket may
 * differ between calls.
 */
abstract class StationServicesClientBase(
  private val group: EventLoopGroup,
  private val address: () -> UnixDomainSocketAddress,
) : StationServicesClient {

  /**
   * Headers are added, not set, so a key matching one set by this class ends up with both values.
   */
  abstract val extraHeaders: Map<String, String>

  companion object {
    private val logger: Logger = LoggerFactory.getLogger(Companion::class.java)

    private const val maximumBodySize = 1024 * 1024 * 10

    // Prefers the main socket file when it exists; otherwise the additional one if it exists; if
    // neither exists, it returns the main address so the connect fails against it.
    internal fun chooseAddress(
      mainAddress: UnixDomainSocketAddress,
      additionalAddress: UnixDomainSocketAddress? = null,
    ): UnixDomainSocketAddress {
      return if (Files.exists(mainAddress.path))
        mainAddress
      else
        if ((additionalAddress != null) && (Files.exists(additionalAddress.path))) additionalAddress
        else mainAddress
    }
  }

  /**
   * Wraps chooseAddress in the supplier, so a socket file that appears after construction is still
   * picked up.
   */
  constructor(
    remoteEndpointMain: UnixDomainSocketAddress,
    group: EventLoopGroup,
    additionalEndpoint: UnixDomainSocketAddress? = null,
  ) : this(group, { chooseAddress(remoteEndpointMain, additionalEndpoint) })

  private fun buildUri(metaInfo: ServiceMetaInfo<*, *>, protocol: String): URI =
    URI.create(uriString(protocol, metaInfo))

  /**
   * Throws IllegalStateException through error() when group or others may write the socket file;
   * non-Linux systems skip the check entirely.
   */
  private fun checkSocketPermissions(endpoint: UnixDomainSocketAddress) {
    if (!StationConstants.isLinux) return
    try {
      val readWritePermissions = Files.getPosixFilePermissions(endpoint.path)
      if (
        readWritePermissions.any {
          it == PosixFilePermission.OTHERS_WRITE || it == PosixFilePermission.GROUP_WRITE
        }
      ) {
        error("Unexpected too-wide permissions on station socket, will not proceed")
      }
    }
    catch (ex: UnsupportedOperationException) {
      logger.trace("POSIX permissions not supported for station socket", ex)
      // turn a blind eye for systems that do not support POSIX
    }
  }

  /**
   * Encodes the request, POSTs it to a one-off channel, and decodes the aggregated body; a
   * response over maximumBodySize makes the aggregator fail instead of completing the future.
   */
  override suspend fun <Request, Response> request(
    metaInfo: ServiceMetaInfo<Request, Response>,
    request: Request,
  ): Response {
    val remoteEndpoint = address()
    checkSocketPermissions(remoteEndpoint)

    val data = metaInfo.codec.encodeRequest(request)
    val bootstrap = Bootstrap()
    bootstrap.group(group).channel(NioDomainSocketChannel::class.java)

    val uri = buildUri(metaInfo, "http")
    val request = DefaultFullHttpRequest(
      HttpVersion.HTTP_1_1,
      HttpMethod.POST,
      uri.toString(),
      Unpooled.wrappedBuffer(data)
    )
    // Content length comes from the wrapped buffer, so a 12-byte encoded request sends
    // Content-Length 12.
    request.headers()[HttpHeaderNames.CONTENT_LENGTH] = request.content().readableBytes()
    request.headers()[HttpHeaderNames.HOST] = "localhost"
    extraHeaders.forEach { (k, v) -> request.headers().add(k, v) }
    val responseFutureHandler = SingleMessageFutureChannelInboundHandler<FullHttpResponse>()

    bootstrap.handler(object : ChannelInitializer<NioDomainSocketChannel>() {
      override fun initChannel(ch: NioDomainSocketChannel) {
        val p = ch.pipeline()
        p.addLast(
          HttpClientCodec(),
          HttpObjectAggregator(maximumBodySize),
          responseFutureHandler
        )
      }
    })

    val future = bootstrap.connect(remoteEndpoint)
    // Suspends until the connection is up; a missing or refused socket fails here, before the try
    // block, so no channel needs closing.
    val channel = future.awaitSuspend()

    try {
      channel.writeAndFlush(request).awaitSuspend()

      // Completed by the pipeline handler with the first full response read on this channel.
      val response = responseFutureHandler.future.await()
      // Status is checked before decoding, so error bodies never reach the codec.
      throwOnBadResponse(uri, response)
      return metaInfo.codec.decodeResponse(response.content().readAllToArray())
    }
    finally {
      // Runs on success and failure alike, so each call leaves no open channel behind.
      channel.close().awaitSuspend()
      responseFutureHandler.close()
    }
  }

  /**
   * Sets up the socket, URI and handshaker, then lets the connector perform the connect and
   * handshake and return the typed client.
   */
  override suspend fun <Request, Response> websocket(metaInfo: ServiceMetaInfo<Request, Response>): TypedWebsocketClient<Response, Request> {
    val remoteEndpoint = address()
    checkSocketPermissions(remoteEndpoint)

    val bootstrap = Bootstrap()
    bootstrap.group(group).channel(NioDomainSocketChannel::class.java)

    val uri = buildUri(metaInfo, "ws")
    val headers = DefaultHttpHeaders()
    extraHeaders.forEach { (k, v) -> headers.add(k, v) }
    // Null subprotocol, extensions allowed, and a maximum frame payload of maximumBodySize.
    val handshaker = WebSocketClientHandshakerFactory.newHandshaker(
      uri,
      WebSocketVersion.V13,
      null,
      true,
      headers,
      maximumBodySize
    )

    val responseFutureHandler = SingleMessageFutureChannelInboundHandler<FullHttpResponse>()

    bootstrap.handler(object : ChannelInitializer<NioDomainSocketChannel>() {
      override fun initChannel(ch: NioDomainSocketChannel) {
        val p = ch.pipeline()
        p.addLast(
          HttpClientCodec(),
          HttpObjectAggregator(8192),
          responseFutureHandler
        )
      }
    })

    // The connector runs as the block on the Unconfined dispatcher, and its result is what this
    // method returns.
    return withContext(
      Dispatchers.Unconfined,
      StationServicesClientBaseWebsocketConnector(bootstrap, remoteEndpoint, responseFutureHandler, uri, metaInfo, handshaker, this)
    )
  }

  /**
   * 101, 100 and 200 pass; a 404 carrying the station failure header with the unknown-endpoint
   * value becomes StationUnknownEndpointException; any other status, such as 500, becomes
   * StationHttpException with code and reason phrase.
   */
  fun throwOnBadResponse(requestURI: URI, response: HttpResponse) {
    val status = response.status().code()
    when (status) {
      HttpResponseStatus.SWITCHING_PROTOCOLS.code(),
      HttpResponseStatus.CONTINUE.code(),
      HttpResponseStatus.OK.code() -> return
      HttpResponseStatus.NOT_FOUND.code() -> {
        if (response.headers().get(StationConstants.stationFailureHeader) == StationConstants.unknownEndpointValue)
          throw StationUnknownEndpointException("Endpoint for $requestURI not found")
        else throw StationHttpException(status, "HTTP error on $requestURI: $status ${response.status().reasonPhrase()}")
      }
      else -> throw StationHttpException(status, "HTTP error on $requestURI: $status ${response.status().reasonPhrase()}")
    }
  }
}
