/*
 * Tests ToolboxLinkHandler and ToolboxProgressHandler against a test station served over a Unix
 * domain socket in the temporary folder. The handler sends a connection request and gets a link.
 * Problem reports reach the dialog and editor statuses, and fixes are sent back. Fatal problems
 * and a missing endpoint end the connection, while a stopped station is retried. The last two
 * tests call the status-merging methods directly. The server feeds the received and clients
 * channels; tearDown closes each handler's client, cancels the server scope and shuts down the
 * event loop, in that order.
 */
package com.intellij.station.frontend.split

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.netty.client.StationServicesClientBase
import com.intellij.station.comms.common.services.remoteDev.ClientRemoteConnectionService
import com.intellij.station.comms.common.services.remoteDev.ClientToToolboxMessage
import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage
import com.intellij.openapi.components.service
import com.intellij.station.serve
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.nio.NioIoHandler
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ToolboxLinkHandlerTest {
  @TempDir
  lateinit var dir: Path

  /**
   * SupervisorJob keeps one failed server coroutine from cancelling the others.
   */
  private val scope = CoroutineScope(SupervisorJob())
  /**
   * A single-thread Netty event loop, shared by every client created in the test.
   */
  private val group = MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory())
  /**
   * Kept so that tearDown can close each handler's client.
   */
  private val handlers = mutableListOf<ToolboxLinkHandler>()
  private val link = ToolboxLink("ssh", "env-1", "IU-253.1", "GO")

  @AfterEach
  fun tearDown() {
    // Clients are closed first, while the server and the event loop they use are still up.
    handlers.forEach { it.progressHandler.closeClient() }
    scope.cancel()
    group.shutdownGracefully()
  }

  /** What the station test server received, and its connected clients. */
  private val received = Channel<ClientToToolboxMessage>(Channel.UNLIMITED)
  /**
   * Unlimited, so trySend from the non-suspending connected() never fails for lack of room.
   */
  private val clients = Channel<TypedWebsocketClient<ClientToToolboxMessage, ToolboxToClientMessage>>(Channel.UNLIMITED)

  // Answers each connection request with a link, as the station does.
  private val remoteConnection = object : StationWebsocketRequestHandler<ClientToToolboxMessage, ToolboxToClientMessage> {
    override val metaInfo = ClientRemoteConnectionService
    override fun connected(scope: CoroutineScope, client: TypedWebsocketClient<ClientToToolboxMessage, ToolboxToClientMessage>, context: HttpContext) {
      clients.trySend(client)
      scope.launch {
        for (message in client.incomingMessages) {
          received.send(message)
          // The message is recorded before the reply, and only a ConnectionRequest gets a NewLink
          // answer.
          if (message is ClientToToolboxMessage.ConnectionRequest) client.send(ToolboxToClientMessage.NewLink("tcp://127.0.0.1:5990#jt=1"))
        }
      }
    }
  }

  /**
   * With no handlers, the server has no endpoints, which is the case of a station too old to offer
   * the link service.
   */
  private fun startStation(socket: Path, vararg served: StationServiceRequestHandler<*, *>) {
    serve(scope, { UnixDomainSocketAddress.of(socket) }, served.toList())
  }

  private fun startHandler(socket: Path): ToolboxLinkHandler {
    // A client for the socket path that adds no extra headers.
    val client = object : StationServicesClientBase(UnixDomainSocketAddress.of(socket), group) {
      override val extraHeaders: Map<String, String> = emptyMap()
    }
    // The tests see a ConnectionRequest arrive with no further call, so create starts connecting
    // on its own.
    return ToolboxLinkHandler.create(client, link, "tester").also { handlers.add(it) }
  }

  /**
   * The 10 s limit makes a missing message fail the test instead of hanging it.
   */
  private suspend fun receive() = withTimeout(10_000) { received.receive() }

  /**
   * Re-reads the picked progress value every 20 ms until until accepts it, within 10 s, then
   * returns it.
   */
  private suspend fun <T> ToolboxLinkHandler.awaitStatus(pick: ToolboxProgressHandler.() -> T, until: (T) -> Boolean): T =
    withTimeout(10_000) {
      while (!until(progressHandler.pick())) delay(20)
      progressHandler.pick()
    }

  private fun editorStatus() = service<ToolboxProblemEditorNotificationService>().statusInEditor

  @Test
  fun `the station's link reaches the client loop, its problems show and noProblem clears them`() = runBlocking {
    val output = ByteArrayOutputStream()
    val console = System.out
    // Autoflush on, and the tee keeps console output while the test searches the copy.
    System.setOut(PrintStream(TeeStream(console, output), true))
    try {
      val socket = dir.resolve("station.sock")
      startStation(socket, remoteConnection)
      val handler = startHandler(socket)

      // The request carries the link's first three fields.
      assertEquals(ClientToToolboxMessage.ConnectionRequest("ssh", "env-1", "IU-253.1"), receive())
      withTimeout(10_000) {
        // Waits until the client connection loop, named after "tester", prints that it received
        // the station's link.
        while ("client connection loop (tester) received link tcp://127.0.0.1:5990#jt=1" !in output.toString()) delay(20)
      }

      val station = clients.receive()
      // A non-fatal problem with uid 7 and one fix should show as an Error in the dialog and in
      // the editor banner.
      station.send(ToolboxToClientMessage.ProblemReport(7, "Disk full", canSolveItself = false, isFatal = false, fixActions = listOf("Free space")))
      val dialog = handler.awaitStatus({ statusInDialog.value }) { it.message == "Disk full" }
      assertEquals(StatusType.Error, dialog.type)
      assertEquals(listOf("Free space"), dialog.fixes.map { it.actionText })
      assertEquals("GoLand", dialog.product?.ideName)
      val banner = withTimeout(10_000) { editorStatus().first { it?.type == StatusType.Error } }!!
      // The editor banner prefixes the problem's message with "Station: ".
      assertEquals("Station: Disk full", banner.message)

      station.send(ToolboxToClientMessage.NoProblemReport)
      // NoProblemReport clears the station's status to null, and the editor banner follows.
      handler.awaitStatus({ statusReportedByStation.value }) { it == null }
      withTimeout(10_000) { editorStatus().first { it == null } }
      // Makes the try expression, and with it runBlocking, yield Unit, so that the test method
      // returns void as JUnit needs.
      Unit
    }
    finally {
      System.setOut(console)
    }
  }

  @Test
  fun `a fix sends the problem's uid with the fix's index, and a fatal problem ends the connection`() = runBlocking {
    val socket = dir.resolve("station.sock")
    startStation(socket, remoteConnection)
    val handler = startHandler(socket)
    // Consumes the ConnectionRequest, so that the next receive() gets the fix message.
    receive()
    val station = clients.receive()

    station.send(ToolboxToClientMessage.ProblemReport(41, "Update needed", canSolveItself = false, isFatal = false, fixActions = listOf("Later", "Update")))
    val fixes = handler.awaitStatus({ statusInDialog.value.fixes }) { it.size == 2 }
    fixes[1].applyFix()
    // Applying the second fix ("Update") sends uid 41 with the zero-based index 1.
    assertEquals(ClientToToolboxMessage.ProblemFixExecute(41, 1), receive())

    station.send(ToolboxToClientMessage.ProblemReport(42, "Environment deleted", canSolveItself = false, isFatal = true))
    // A fatal report turns the dialog status into FatalError.
    assertEquals(StatusType.FatalError, handler.awaitStatus({ statusInDialog.value.type }) { it == StatusType.FatalError })
    // The handler's connection scope ends after the fatal report.
    withTimeout(10_000) { while (handler.toolboxConnectionScope.isActive) delay(20) }
  }

  @Test
  fun `a station without the endpoint is final, a stopped one is not running and retried`() = runBlocking {
    val unsupported = dir.resolve("old-station.sock")
    // A server with no endpoints.
    startStation(unsupported)
    val oldStation = startHandler(unsupported)
    val final = oldStation.awaitStatus({ stationConnectionStatus.value }) { it is StationConnectionStatus.Error } as StationConnectionStatus.Error
    // A missing endpoint is a final error with the unsupported-endpoint message, and the scope
    // ends.
    assertTrue(final.isFinal)
    assertEquals(StationFrontendSplitBundle.message("station.progress.unsupported.link.endpoint"), final.message)
    withTimeout(10_000) { while (oldStation.toolboxConnectionScope.isActive) delay(20) }

    // a socket file nobody listens on, as a stopped station leaves it
    val stopped = dir.resolve("stopped.sock")
    // Binding and closing leaves the socket file on disk with nothing accepting on it.
    ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(stopped)).close()
    val notRunning = startHandler(stopped)
    val retried = notRunning.awaitStatus({ stationConnectionStatus.value }) { it is StationConnectionStatus.Error } as StationConnectionStatus.Error
    // A stopped station gives a non-final error, and the scope stays active so that the connection
    // is retried.
    assertFalse(retried.isFinal)
    assertEquals(StationFrontendSplitBundle.message("station.progress.toolbox.is.not.running"), retried.message)
    assertTrue(notRunning.toolboxConnectionScope.isActive)

    // no socket file at all, as a station that quit leaves it
    val gone = startHandler(dir.resolve("gone.sock"))
    // A missing socket file gives the same not-running message as a stopped one.
    assertEquals(retried.message, (gone.awaitStatus({ stationConnectionStatus.value }) { it is StationConnectionStatus.Error } as StationConnectionStatus.Error).message)
  }

  @Test
  fun `the dialog shows the worse of the connection and the station's problem, with both messages`() {
    // Built directly with its own lifetime, so the merging methods can be called without any
    // connection.
    val progress = ToolboxProgressHandler(LifetimeDefinition(), link)
    // When connected, with no station status, the dialog shows progress while it waits for the
    // host.
    val waiting = progress.createProgressDialogStatus(StationConnectionStatus.Connected, null)
    assertEquals(StatusType.Progress, waiting.type)
    assertEquals("Waiting for the host\u2026", waiting.message)

    val solving = StatusFromStation("Starting the environment", StatusType.Progress)
    val notRunning = StationConnectionStatus.Error("Not running", false)
    // The worse type wins: a non-final Error over the station's Progress. Both messages show,
    // connection first, joined by <br/>.
    val both = progress.createProgressDialogStatus(notRunning, solving)
    assertEquals(StatusType.Error, both.type)
    assertEquals("Not running<br/>Starting the environment", both.message)

    val fix = Fix("Retry") {}
    // The station's FatalError wins over Connecting and brings its fixes.
    val fatal = progress.createProgressDialogStatus(StationConnectionStatus.Connecting, StatusFromStation("Gone", StatusType.FatalError, listOf(fix)))
    assertEquals(StatusType.FatalError, fatal.type)
    assertEquals(listOf(fix), fatal.fixes)
    // A final connection error counts as FatalError, even when the station only reports progress.
    assertEquals(StatusType.FatalError, progress.createProgressDialogStatus(StationConnectionStatus.Error("Unsupported", true), solving).type)
    progress.closeClient()
  }

  @Test
  fun `the editor shows the connection trouble first, then the station's problem with the prefix`() {
    val progress = ToolboxProgressHandler(LifetimeDefinition(), link)
    val problem = StatusFromStation("Disk full", StatusType.Error, listOf(Fix("Free space") {}))

    // A connection error is shown instead of the station's problem, without the problem's fixes.
    val notRunning = progress.createInEditorStatus(StationConnectionStatus.Error("Not running", false), problem)!!
    assertEquals("Not running", notRunning.message)
    assertEquals(StatusType.Error, notRunning.type)
    assertTrue(notRunning.fixes.isEmpty())

    // Once connected, the station's problem shows with the "Station: " prefix and its fixes.
    val shown = progress.createInEditorStatus(StationConnectionStatus.Connected, problem)!!
    assertEquals("Station: Disk full", shown.message)
    assertEquals(problem.fixes, shown.fixes)

    // Connected with no problem gives no editor status.
    assertNull(progress.createInEditorStatus(StationConnectionStatus.Connected, null))
    progress.closeClient()
  }
}

/** Writes to both streams, so the console still shows what the test reads. */
private class TeeStream(private val first: OutputStream, private val second: OutputStream) : OutputStream() {
  override fun write(b: Int) { first.write(b); second.write(b) }
  /**
   * Overridden as well, so that a bulk write reaches each stream in one call rather than through
   * the byte-by-byte default.
   */
  override fun write(b: ByteArray, off: Int, len: Int) { first.write(b, off, len); second.write(b, off, len) }
}
