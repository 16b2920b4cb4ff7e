/*
 * Checks the station transport end to end over Unix-domain sockets in a per-test temporary folder.
 * A server started by serve carries a REST handler for IdeExitService and a websocket handler for
 * DiscoveryMetaInfo, and clients built on StationServicesClientBase call it, sharing one event
 * loop group. Further tests cover an endpoint the server lacks, the fallback to the additional
 * address, refusal of a socket with group permissions, ping answered by pong, and a failed
 * websocket upgrade closing its connection. tearDown cancels the scope and shuts the group after
 * each test.
 */
package com.intellij.station.comms.common

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.StationRestRequestHandler
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.api.use
import com.intellij.station.comms.common.discovery.DiscoveryMessage
import com.intellij.station.comms.common.discovery.DiscoveryMetaInfo
import com.intellij.station.comms.common.discovery.IdeHello
import com.intellij.station.comms.common.discovery.StationHello
import com.intellij.station.comms.common.netty.client.StationServicesClientBase
import com.intellij.station.comms.common.netty.websocket.WebSocketClientImpl
import com.intellij.station.comms.common.services.IdeExitRequest
import com.intellij.station.comms.common.services.IdeExitResponse
import com.intellij.station.comms.common.services.IdeExitService
import com.intellij.station.comms.common.services.RequestFocusMetaInfo
import com.intellij.station.serve
import io.netty.buffer.Unpooled
import io.netty.channel.embedded.EmbeddedChannel
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.nio.NioIoHandler
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class CommsTest {
  /**
   * JUnit injects a fresh folder for each test, so every test can use the same socket file name
   * without meeting another test's socket.
   */
  @TempDir
  lateinit var dir: Path

  /**
   * The SupervisorJob keeps one failing child coroutine from cancelling the others, and
   * startServer hands this scope to serve.
   */
  private val scope = CoroutineScope(SupervisorJob())
  /**
   * A single NIO thread serves every client the test creates, and tearDown shuts it down.
   */
  private val group = MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory())

  @AfterEach
  fun tearDown() {
    scope.cancel()
    group.shutdownGracefully()
  }

  /**
   * Copies request.force into immediate, so IdeExitRequest(false, true, false), whose second
   * argument is force, yields immediate = true.
   */
  private val exitHandler = object : StationRestRequestHandler<IdeExitRequest, IdeExitResponse> {
    override val metaInfo = IdeExitService
    override suspend fun handle(request: IdeExitRequest, context: HttpContext) = IdeExitResponse(immediate = request.force)
  }

  // Answers each IdeHello with a StationHello, then greets the client once more on its own.
  private val discoveryHandler = object : StationWebsocketRequestHandler<DiscoveryMessage, DiscoveryMessage> {
    override val metaInfo = DiscoveryMetaInfo
    // Called once for each accepted websocket. The loop ends when the client's incoming channel
    // closes, and any message that is not an IdeHello fails the cast and ends the coroutine.
    override fun connected(scope: CoroutineScope, client: TypedWebsocketClient<DiscoveryMessage, DiscoveryMessage>, context: HttpContext) {
      scope.launch {
        for (message in client.incomingMessages) {
          val hello = message as IdeHello
          client.send(StationHello("v1", "2.0", listOf(hello.ideId)))
          // Carries back the pid of the hello, so the test can check that a field sent by the
          // client returns intact.
          client.send(StationHello("v1", "2.1", emptyList(), pid = hello.pid))
        }
      }
    }
  }

  /**
   * The address is passed as a lambda, and both handlers are registered on the same socket.
   */
  private fun startServer(socket: Path) = serve(scope, { UnixDomainSocketAddress.of(socket) }, listOf(exitHandler, discoveryHandler))

  /**
   * additional is used only when given, as a second address that the fallback test exercises.
   */
  private fun client(main: Path, additional: Path? = null) = object : StationServicesClientBase(
    UnixDomainSocketAddress.of(main), group, additional?.let { UnixDomainSocketAddress.of(it) }) {
    override val extraHeaders: Map<String, String> = mapOf("X-Ide-Id" to "test")
  }

  @Test
  fun `REST call and websocket exchange over a unix socket`() = runBlocking {
    val socket = dir.resolve("station.sock")
    startServer(socket)
    val client = client(socket)

    // The second argument, force, is true, so the handler answers immediate = true.
    assertEquals(IdeExitResponse(immediate = true), client.request(IdeExitService, IdeExitRequest(false, true, false)))

    // use closes the websocket when the block ends, including when an assertion fails.
    client.websocket(DiscoveryMetaInfo).use { ws ->
      ws.send(IdeHello("v1", "ide-1", "IU", "253.1", 42, "/tmp/ide.sock", listOf("/exit")))
      // The handler sends two replies for each hello, and they must arrive in the order they were
      // sent.
      assertEquals(StationHello("v1", "2.0", listOf("ide-1")), ws.incomingMessages.receive())
      assertEquals(StationHello("v1", "2.1", emptyList(), pid = 42), ws.incomingMessages.receive())
    }
  }

  @Test
  fun `unknown endpoint, wide socket permissions and the fallback address`() = runBlocking {
    val socket = dir.resolve("station.sock")
    startServer(socket)

    // This server registers no focus handler, so the request fails with
    // StationUnknownEndpointException and not with an HTTP error.
    assertThrows<StationUnknownEndpointException> {
      client(socket).request(RequestFocusMetaInfo, RequestFocusMetaInfo.FocusRequest(true))
    }

    // the main socket file is missing, so the additional one is used
    val fallback = client(dir.resolve("missing.sock"), socket)
    // Here force is false, so immediate is false.
    assertEquals(IdeExitResponse(immediate = false), fallback.request(IdeExitService, IdeExitRequest(true, false, false)))

    // Widening to group access comes last, because after it every client refuses this socket
    // before sending anything.
    Files.setPosixFilePermissions(socket, PosixFilePermissions.fromString("rwxrwx---"))
    val failure = assertThrows<IllegalStateException> { client(socket).request(IdeExitService, IdeExitRequest(true, false, false)) }
    assertEquals("Unexpected too-wide permissions on station socket, will not proceed", failure.message)
  }

  @Test
  fun `a ping on a websocket is answered with a pong of the same content`() {
    val channel = EmbeddedChannel()
    channel.pipeline().addLast(WebSocketClientImpl("test", channel, DiscoveryMetaInfo.codec))
    channel.writeInbound(PingWebSocketFrame(Unpooled.copiedBuffer("ping", Charsets.UTF_8)))
    // readOutbound hands the test a reference-counted frame, which the test must release.
    val pong = channel.readOutbound<PongWebSocketFrame>()
    assertEquals("ping", pong.content().toString(Charsets.UTF_8))
    pong.release()
  }

  @Test
  fun `a websocket upgrade answered with an error status leaves no connection open`() = runBlocking {
    val socket = dir.resolve("refusing.sock")
    // A raw NIO server socket, not serve, so the test chooses the exact HTTP answer.
    val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(socket))
    // Owner-only permissions let the client's permission check pass, so the upgrade request is
    // actually sent.
    Files.setPosixFilePermissions(socket, PosixFilePermissions.fromString("rwx------"))
    // a peer that answers the upgrade request with an error status and keeps the connection
    val clientClosed = CompletableFuture.supplyAsync {
      server.accept().use { connection ->
        val buffer = ByteBuffer.allocate(8192)
        // Reads until the blank line that ends the request headers, which must fit in 8192 bytes.
        while (!String(buffer.array(), 0, buffer.position()).contains("\r\n\r\n")) connection.read(buffer)
        connection.write(ByteBuffer.wrap("HTTP/1.1 503 Service Unavailable\r\ncontent-length: 0\r\n\r\n".toByteArray()))
        buffer.clear()
        // read returns -1 only when the client closes its end, so the future completes with true
        // only once the client has dropped the connection.
        while (connection.read(buffer) >= 0) buffer.clear()
        true
      }
    }
    assertThrows<StationHttpException> { client(socket).websocket(DiscoveryMetaInfo) }
    // Fails after 10 seconds if the client still holds the refused connection open.
    assertTrue(clientClosed.get(10, TimeUnit.SECONDS))
    server.close()
  }
}
