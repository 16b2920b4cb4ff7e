/*
 * Runs the IDE side inside the test host and checks it against a small station that serves
 * /discovery on StationConstants.stationAddress. The companion holds all shared state, because
 * JUnit creates a new instance for each test. It records the IDE's hellos and statuses in
 * unbounded channels and owns a client to the IDE's own socket. The tests run in @Order sequence
 * and build on one another: the socket must be up, discovery connected, and the project open
 * before the service calls, and exit must run last.
 */
package com.intellij.station.core

import com.intellij.notification.NotificationType
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.registry.Registry
import com.intellij.station.comms.common.StationUnknownEndpointException
import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.discovery.DiscoveryMessage
import com.intellij.station.comms.common.discovery.DiscoveryMetaInfo
import com.intellij.station.comms.common.discovery.IdeHello
import com.intellij.station.comms.common.discovery.IdeStatus
import com.intellij.station.comms.common.discovery.StationHello
import com.intellij.station.comms.common.netty.client.StationServicesClientBase
import com.intellij.station.comms.common.notifications.IdeNotificationRequest
import com.intellij.station.comms.common.notifications.IdeNotificationsMetaInfo
import com.intellij.station.comms.common.notifications.NotificationType.Info
import com.intellij.station.comms.common.services.IdeExitRequest
import com.intellij.station.comms.common.services.IdeExitResponse
import com.intellij.station.comms.common.services.IdeExitService
import com.intellij.station.comms.common.services.IdeProtocolHandlerRequest
import com.intellij.station.comms.common.services.IdeProtocolHandlerService
import com.intellij.station.comms.common.services.RequestFocusMetaInfo
import com.intellij.station.comms.common.services.RequestFocusMetaInfo.FocusRequest
import com.intellij.station.comms.common.services.RequestToolboxLogsMetaInfo
import com.intellij.station.comms.common.utils.StationConstants
import com.intellij.station.core.services.IdeStationServerService
import com.intellij.station.serve
import com.intellij.station.waitFor
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.nio.NioIoHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import org.junit.jupiter.api.assertThrows
import standin.host.Host
import java.nio.file.Files
import java.nio.file.Path

/**
 * The IDE side as plugin.xml joins it, with a small station serving /discovery on the station socket.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class IdeStationTest {
  companion object {
    /**
     * Unbounded channels, so the handler's send never suspends, and tests receive messages in
     * arrival order.
     */
    private val hellos = Channel<IdeHello>(Channel.UNLIMITED)
    private val statuses = Channel<IdeStatus>(Channel.UNLIMITED)
    /**
     * A temporary folder opened as the project, whose file name the status test expects in
     * openProjects.
     */
    private val project = Files.createTempDirectory("project")

    private val discovery = object : StationWebsocketRequestHandler<DiscoveryMessage, DiscoveryMessage> {
      override val metaInfo = DiscoveryMetaInfo
      override fun connected(scope: CoroutineScope, client: TypedWebsocketClient<DiscoveryMessage, DiscoveryMessage>, context: HttpContext) {
        scope.launch {
          for (message in client.incomingMessages) {
            when (message) {
              is IdeHello -> hellos.send(message).also { client.send(StationHello("v1", "2.9.0.1", listOf("/toolInstall"), pid = 4242)) }
              is IdeStatus -> statuses.send(message)
              else -> {}
            }
          }
        }
      }
    }

    /**
     * A var, so the reconnect test can cancel this scope and start a new station in a new one.
     */
    private var stationScope = startStation()

    private fun startStation(): CoroutineScope {
      val scope = CoroutineScope(SupervisorJob())
      // The address is the fixed station address, the one the IDE's discovery connects to.
      serve(scope, { StationConstants.stationAddress }, listOf(discovery))
      return scope
    }

    /** What the station uses to call the IDE's own server. */
    private val ide = object : StationServicesClientBase(IdeServicesHostApplication.getInstance().bindAddress, MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory())) {
      // Sends no extra headers on calls to the IDE.
      override val extraHeaders: Map<String, String> = emptyMap()
    }

    @JvmStatic
    @BeforeAll
    fun startIde() {
      // Application listeners run before the project opens, so the IDE's station services exist
      // when it does.
      Host.runApplicationListeners()
      ProjectManager.getInstance().openProject(project)
    }

    /**
     * Null while the discovery service is off, has not started, or holds no station connection.
     */
    private fun connection() = IdeStationServerService.getInstance().discoveryService.value?.connectionState?.value
  }

  /**
   * Read on each access from the IDE's current bind address.
   */
  private val ideSocket: Path get() = IdeServicesHostApplication.getInstance().bindAddress.path

  @Test
  @Order(1)
  fun `the IDE serves its socket while the registry key is on`() {
    waitFor(15) { Files.exists(ideSocket) }
    // Expects names like jb.station.ij.<part>.1234.sock when the test process has pid 1234.
    assertTrue(ideSocket.fileName.toString().matches(Regex("jb\\.station\\.ij\\..+\\.${ProcessHandle.current().pid()}\\.sock")))
    Registry.get("station.core.discovery.service").setValue("false")
    // Switching the key off must both delete the socket file and clear the discovery service.
    waitFor(15) { !Files.exists(ideSocket) && IdeStationServerService.getInstance().discoveryService.value == null }
    Registry.get("station.core.discovery.service").setValue("true")
    // The key is left on, because the tests that follow need the socket and discovery.
    waitFor(15) { Files.exists(ideSocket) }
  }

  @Test
  @Order(2)
  fun `hello, station hello and statuses`() = runBlocking {
    val hello = withTimeout(15_000) { hellos.receive() }
    assertEquals(ProcessHandle.current().pid(), hello.pid)
    // The hello tells the station the IDE's own socket path, so it can call the IDE back.
    assertEquals(ideSocket.toString(), hello.stationSocketAddress)
    // Compared as a set, so the order of endpoints does not matter.
    assertEquals(setOf("/exit", "/focus", "/protocolHandler", "/showNotification"), hello.knownEndpoints.toSet())
    // The connection appears only after the IDE has handled the StationHello, which may come after
    // its own hello was received.
    waitFor(15) { connection() != null }
    val connection = connection()!!
    assertEquals("2.9.0.1", connection.version)
    assertEquals(listOf("/toolInstall"), connection.knownEndpoints)
    // The station's pid 4242 is stored as a Long.
    assertEquals(4242L, connection.pid)
    val status = withTimeout(15_000) { statuses.receive() }
    // The status lists the opened project by folder name.
    assertEquals(listOf(project.fileName.toString()), status.openProjects.map { it.name })
  }

  @Test
  @Order(4)
  fun `focus a project, or fail for an unknown path`() = runBlocking {
    // Focus succeeds for the open project's path and reports failure, not an error, for a path
    // that is not open.
    assertTrue(ide.request(RequestFocusMetaInfo, FocusRequest(true, project.toString())).success)
    assertFalse(ide.request(RequestFocusMetaInfo, FocusRequest(true, project.resolve("unknown").toString())).success)
  }

  @Test
  @Order(5)
  fun `protocol link, and an endpoint the IDE does not serve`() = runBlocking {
    // Logs are a station-side endpoint that the IDE does not serve, so the call fails with
    // StationUnknownEndpointException.
    assertThrows<StationUnknownEndpointException> { ide.request(RequestToolboxLogsMetaInfo, RequestToolboxLogsMetaInfo.RequestLogs) }
    val response = ide.request(IdeProtocolHandlerService, IdeProtocolHandlerRequest("jetbrains://idea/navigate"))
    // An exit code of 0 means the IDE accepted the protocol link.
    assertEquals(0, response.exitCode)
  }

  @Test
  @Order(6)
  fun `notifications, a second of a chain expiring the first`() = runBlocking {
    // Both notifications share the id chain, and each call is followed by a wait until the host
    // has recorded it.
    ide.request(IdeNotificationsMetaInfo, IdeNotificationRequest("Title", "first", Info, "chain"))
    waitFor(15) { Host.notifications.any { it.content == "first" } }
    ide.request(IdeNotificationsMetaInfo, IdeNotificationRequest("Title", "second", Info, "chain"))
    waitFor(15) { Host.notifications.any { it.content == "second" } }
    // Relies on these two being the last notifications the host recorded.
    val (first, second) = Host.notifications.takeLast(2)
    // The second notification of the chain expires the first one and stays live itself.
    assertTrue(first.isExpired)
    assertFalse(second.isExpired)
    assertEquals(NotificationType.INFORMATION, second.type)
  }

  @Test
  @Order(7)
  fun `discovery reconnects after the station closes`() = runBlocking {
    waitFor(15) { connection() != null }
    // Cancelling the station's scope ends its server, and the IDE must then drop its connection
    // and reconnect once a new station serves the same address.
    stationScope.cancel()
    waitFor(15) { connection() == null }
    stationScope = startStation()
    waitFor(15) { connection() != null }
  }

  /** Last: a normal exit disposes the application first. */
  @Test
  @Order(8)
  fun `exit, forced and not`() = runBlocking {
    val exits = Channel<Boolean>(Channel.UNLIMITED)
    // Replaces the host's exit with a hook that records its argument instead of ending the test
    // run.
    Host.exit = { exits.trySend(it) }
    // A forced request is answered with immediate = true, and the hook receives true.
    assertEquals(IdeExitResponse(immediate = true), ide.request(IdeExitService, IdeExitRequest(userInitiated = true, force = true, restart = true)))
    assertEquals(true, exits.receive())
    // A non-forced request is answered with immediate = false, and its exit is awaited with a
    // 15-second bound.
    assertEquals(IdeExitResponse(immediate = false), ide.request(IdeExitService, IdeExitRequest(userInitiated = true, force = false, restart = false)))
    assertEquals(false, withTimeout(15_000) { exits.receive() })
  }
}
