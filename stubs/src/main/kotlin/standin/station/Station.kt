// Stand-in for the station desktop app: its state, the endpoints it serves and its client to an IDE.
// See StationMain.kt for the commands.
package standin.station

import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.StationRestRequestHandler
import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.discovery.DiscoveryMetaInfo
import com.intellij.station.comms.common.discovery.IdeHello
import com.intellij.station.comms.common.discovery.IdeStatus
import com.intellij.station.comms.common.discovery.StationHello
import com.intellij.station.comms.common.netty.client.StationServicesClientBase
import com.intellij.station.comms.common.recents.RecentProjectsMetaInfo
import com.intellij.station.comms.common.recents.RecentProjectsRequest
import com.intellij.station.comms.common.recents.RecentProjectsResponse
import com.intellij.station.comms.common.recents.RecentProjectsResponse.Action
import com.intellij.station.comms.common.recents.RecentProjectsResponse.RecentProject
import com.intellij.station.comms.common.services.IdeProtocolHandlerResponse
import com.intellij.station.comms.common.services.IdeProtocolHandlerService
import com.intellij.station.comms.common.services.ProjectPopupService
import com.intellij.station.comms.common.services.RequestToolboxLogsMetaInfo
import com.intellij.station.comms.common.services.remoteDev.ClientRemoteConnectionService
import com.intellij.station.comms.common.services.remoteDev.ClientToToolboxMessage
import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage.NewLink
import com.intellij.station.comms.common.toolinstall.ToolInstallMetaInfo
import com.intellij.station.comms.common.toolinstall.ToolInstallResponse
import com.intellij.station.comms.common.updates.IdeUpdatesMetaInfo
import com.intellij.station.comms.common.updates.IdeUpdatesRequest
import com.intellij.station.comms.common.updates.IdeUpdatesResponse
import com.intellij.station.comms.common.utils.StationConstants
import io.netty.channel.EventLoopGroup
import java.net.UnixDomainSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Every printed line also goes to `station.log`, in `station.home` if set, else in `java.io.tmpdir`. */
object Out {
  val logFile: Path = Path.of(System.getProperty("station.home") ?: System.getProperty("java.io.tmpdir"), "station.log")
  private val writer = Files.createDirectories(logFile.parent).let { Files.newBufferedWriter(logFile) }

  @Synchronized
  fun say(line: String) {
    println(line)
    writer.write(line)
    writer.newLine()
    writer.flush()
  }
}

fun say(line: String) = Out.say(line)

/** A message as text; `object`s and byte-holding classes print their class name instead of an address. */
fun show(value: Any?): String =
  if (value == Unit) "ok" else value.toString().replace(Regex("""(?:\w+[.$])*(\w+)@\p{XDigit}+""")) { it.groupValues[1] }

/** `station.version`, else the first line of `build.txt` in `station.home`, else a fixed version. */
val stationVersion: String = System.getProperty("station.version")
  ?: System.getProperty("station.home")?.let { Path.of(it, "build.txt") }?.takeIf { Files.isRegularFile(it) }
    ?.let { Files.readAllLines(it).firstOrNull()?.trim() }
  ?: "2.9.0.1"

val stationPid: Long = ProcessHandle.current().pid()

private fun from(context: HttpContext): String =
  context.headers.entries.find { it.key.equals(StationConstants.idePidHeader, ignoreCase = true) }
    ?.let { " (ide pid ${it.value})" } ?: ""

/** A REST endpoint: prints the request and answers it. */
class Rest<Rq : Any, Rs : Any>(
  override val metaInfo: ServiceMetaInfo<Rq, Rs>,
  private val answer: suspend (Rq) -> Rs,
) : StationRestRequestHandler<Rq, Rs> {
  override suspend fun handle(request: Rq, context: HttpContext): Rs {
    say("<- ${metaInfo.endpoint}${from(context)}: ${show(request)}")
    return answer(request).also { say("-> ${metaInfo.endpoint}: ${show(it)}") }
  }
}

/** A websocket endpoint: keeps its open clients and prints each message it receives. */
class Socket<Rq, Rs>(
  override val metaInfo: ServiceMetaInfo<Rq, Rs>,
  private val onOpen: suspend Socket<Rq, Rs>.(TypedWebsocketClient<Rq, Rs>) -> Unit = {},
  private val onClose: (TypedWebsocketClient<Rq, Rs>) -> Unit = {},
  private val onMessage: suspend Socket<Rq, Rs>.(TypedWebsocketClient<Rq, Rs>, Rq) -> Unit,
) : StationWebsocketRequestHandler<Rq, Rs> {
  val clients: MutableSet<TypedWebsocketClient<Rq, Rs>> = CopyOnWriteArraySet()
  private val name = metaInfo.endpoint

  override fun connected(scope: CoroutineScope, client: TypedWebsocketClient<Rq, Rs>, context: HttpContext) {
    say("<- $name: websocket opened${from(context)}")
    clients += client
    scope.launch {
      try {
        onOpen(client)
        for (message in client.incomingMessages) {
          say("<- $name: ${show(message)}")
          try {
            onMessage(client, message)
          } catch (e: Exception) {
            if (e is CancellationException) throw e
            say("!! $name: $e")
          }
        }
      } finally {
        clients -= client
        onClose(client)
        say("<- $name: websocket closed")
      }
    }
  }

  suspend fun send(client: TypedWebsocketClient<Rq, Rs>, message: Rs) {
    say("-> $name: ${show(message)}")
    try {
      client.send(message)
    } catch (e: Exception) {
      if (e is CancellationException) throw e
      say("!! $name: send failed: $e")
    }
  }

  /** Sends to every open client and returns how many there were. */
  suspend fun broadcast(message: Rs): Int {
    clients.forEach { send(it, message) }
    return clients.size
  }
}

class IdeClient(address: UnixDomainSocketAddress, group: EventLoopGroup) : StationServicesClientBase(address, group) {
  override val extraHeaders: Map<String, String> = emptyMap()
}

class Ide(val hello: IdeHello, val socket: TypedWebsocketClient<*, *>, val client: IdeClient) {
  @Volatile var status: IdeStatus? = null
}

class Station(private val group: EventLoopGroup) {
  val ides: MutableList<Ide> = CopyOnWriteArrayList()
  /** Recent projects by id, in the order they were added; guarded by itself. */
  val projects = LinkedHashMap<String, RecentProject>()
  /** Null: opening a project succeeds; else the error message it fails with. */
  @Volatile var openError: String? = null
  @Volatile var update: IdeUpdatesResponse = IdeUpdatesResponse.NoUpdates
  @Volatile var link: String = "tcp://127.0.0.1:5990#standin"
  private var refreshes = 0
  val dropped: MutableSet<String> = CopyOnWriteArraySet()

  fun hello() = StationHello(helloVersion = "v1", version = stationVersion, knownEndpoints = host.knownEndpoints, pid = stationPid)

  fun projectList() = RecentProjectsResponse.RecentProjects(synchronized(projects) { projects.values.toList() })

  val discovery = Socket(DiscoveryMetaInfo, onClose = { socket -> ides.removeIf { it.socket == socket } }) { client, message ->
    when (message) {
      is IdeHello -> {
        ides.removeIf { it.hello.ideId == message.ideId }
        ides += Ide(message, client, IdeClient(UnixDomainSocketAddress.of(message.stationSocketAddress), group))
        send(client, hello())
      }
      is IdeStatus -> ides.find { it.socket == client }?.status = message
      else -> {}
    }
  }

  val recents = Socket(RecentProjectsMetaInfo, onOpen = { send(it, projectList()) }) { client, request ->
    when (request) {
      is RecentProjectsRequest.OpenProject -> {
        send(client, RecentProjectsResponse.OpenProjectInProgress(request.id))
        // No project is opened or even looked up here: whatever the id, the answer comes after a
        // fixed second and follows openError, whereas the station app opens the requested project.
        delay(1000)
        val error = openError
        send(client, if (error == null) RecentProjectsResponse.OpenProjectSucceeded(request.id)
        else RecentProjectsResponse.OpenProjectError(request.id, error, "stand-in station: $error", listOf(Action("retry", "Retry"))))
      }
      is RecentProjectsRequest.RemoveFromRecent -> {
        synchronized(projects) { projects.remove(request.id) }
        broadcast(projectList())
      }
      else -> {}
    }
  }

  val updates = Socket(IdeUpdatesMetaInfo) { client, request ->
    if (request is IdeUpdatesRequest.CheckForUpdates) send(client, update)
  }

  val remoteDev = Socket(ClientRemoteConnectionService) { client, message ->
    when (message) {
      is ClientToToolboxMessage.ConnectionRequest -> send(client, NewLink(link))
      is ClientToToolboxMessage.LinkRefreshRequest -> send(client, NewLink(freshLink()))
      else -> {}
    }
  }

  /**
   * A refreshed link is the same link with a growing refresh counter appended, not a newly issued
   * one; for example, with the default link the first refresh gives "...#standin&refresh=1".
   */
  @Synchronized
  private fun freshLink(): String = link + (if ('#' in link) "&" else "#") + "refresh=${++refreshes}"

  val all: List<StationServiceRequestHandler<*, *>> = listOf(
    discovery, recents, updates, remoteDev,
    Rest(IdeProtocolHandlerService) { IdeProtocolHandlerResponse(0, "opened ${it.uri}") },
    Rest(ToolInstallMetaInfo) { ToolInstallResponse(started = true) },
    Rest(ProjectPopupService) { },
    Rest(RequestToolboxLogsMetaInfo) { RequestToolboxLogsMetaInfo.LogsResponse(Out.logFile.toString()) },
  )

  private fun served() = all.filter { it.metaInfo.endpoint !in dropped }

  val host = object : ServicesServerHostApplication {
    override val knownEndpoints: List<String> get() = served().map { it.metaInfo.endpoint }
    override fun getServiceForEndpoint(endpoint: String) = served().find { it.metaInfo.endpoint == endpoint }
    override val bindAddress: UnixDomainSocketAddress get() = StationConstants.stationAddress
    override val additionalLinkAddress: UnixDomainSocketAddress? get() = StationConstants.additionalLinkAddress
  }
}
