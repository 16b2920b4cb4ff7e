/*
 * Drives the IDE side end to end against a station played by a test server that serves the
 * recent-projects and IDE-updates websocket endpoints. One class instance and one server are
 * shared by all tests. Each test reaches the IDE's recent-projects and updates providers through
 * Host's extension lists. It pushes station messages, then checks the requests the station
 * receives, the provider results, running progresses, notifications and logged usage events.
 * BeforeEach pushes the list again to undo what an earlier test changed, and one test cancels the
 * server and starts a new one.
 */
package com.intellij.station.backend.split

import com.intellij.ide.ExternalUpdateProvider
import com.intellij.ide.ExternalUpdateState
import com.intellij.ide.RecentProject
import com.intellij.ide.RecentProjectProvider
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.ProjectManager
import com.intellij.platform.ide.progress.runningProgresses
import com.intellij.station.backend.split.recents.StationRecentProject
import com.intellij.station.backend.split.recents.StationRecentProjectsUsagesCollector
import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.recents.RecentProjectsMetaInfo
import com.intellij.station.comms.common.recents.RecentProjectsRequest
import com.intellij.station.comms.common.recents.RecentProjectsResponse
import com.intellij.station.comms.common.recents.RecentProjectsResponse.Action
import com.intellij.station.comms.common.recents.RecentProjectsResponse.HostStatus
import com.intellij.station.comms.common.updates.IdeUpdatesMetaInfo
import com.intellij.station.comms.common.updates.IdeUpdatesRequest
import com.intellij.station.comms.common.updates.IdeUpdatesResponse
import com.intellij.station.comms.common.updates.UpdateInfo
import com.intellij.station.comms.common.utils.StationConstants
import com.intellij.station.core.discovery.DefaultDiscoveryService
import com.intellij.station.core.services.IdeStationServicesClient
import com.intellij.station.serve
import com.intellij.station.waitFor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import standin.host.Host
import java.nio.file.Files

/**
 * The IDE side as plugin.xml joins it, against a station played by a test server on the station address the
 * IDE's own client derives (the build points it into the build folder).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BackendSplitTest {
  /**
   * One websocket endpoint of the test station: it greets each connection, answers the requests it can and
   * keeps the others; [client] is its latest connection.
   */
  private class Endpoint<Req, Resp>(override val metaInfo: ServiceMetaInfo<Req, Resp>, val greeting: () -> Resp?,
                                    val answer: (Req) -> Resp? = { null }) : StationWebsocketRequestHandler<Req, Resp> {
    // Unbounded, so queuing an unanswered request never suspends the connection loop.
    val received = Channel<Req>(Channel.UNLIMITED)
    // Null until a connection has been greeted; disconnect and the station-drop test set it back
    // to null.
    val client = MutableStateFlow<TypedWebsocketClient<Req, Resp>?>(null)

    override fun connected(scope: CoroutineScope, client: TypedWebsocketClient<Req, Resp>, context: HttpContext) {
      // Runs in the scope the server passes for this connection.
      scope.launch {
        greeting()?.let { client.send(it) }
        // Published only after the greeting is sent, so a test's send can never go out ahead of
        // the greeting.
        this@Endpoint.client.value = client
        // A request that answer maps to a response is replied to. One it maps to null, as the
        // default answer does for all, waits in received for receive.
        for (request in client.incomingMessages) answer(request)?.let { client.send(it) } ?: received.send(request)
      }
    }

    // Waits up to 15 s for a connection, then sends to the latest one, as the station would push a
    // message.
    fun send(message: Resp) = runBlocking { withTimeout(15_000) { client.first { it != null }!!.send(message) } }
    // Times out after 15 s if the IDE sent no unanswered request.
    fun receive(): Req = runBlocking { withTimeout(15_000) { received.receive() } }
    // Clears client before closing, so a later send waits for the IDE's next connection; throws if
    // there is no connection.
    fun disconnect() = runBlocking { client.getAndUpdate { null }!!.close() }
  }

  /**
   * An SSH project with path /home/me/<id>, a host status carrying the given status text, the
   * given extra actions, and every other optional field null.
   */
  private fun project(id: String, name: String, status: String?, vararg actions: Action) =
    RecentProjectsResponse.RecentProject(id, name, "/home/me/$id", "SSH", null, null, null, null, null, null, null,
                                         hostStatus = HostStatus(true, status, null), additionalActions = actions.toList())

  /**
   * p1 has a status and two extra actions, the second the separator constant; p2 has neither.
   */
  private val projects = listOf(
    project("p1", "Alpha", "Running", Action("action-view-environment", "view environment"), RecentProjectsResponse.SEPARATOR_ACTION),
    project("p2", "Beta", null))

  /**
   * Every new connection to this endpoint is greeted with the two-project list.
   */
  private val recents = Endpoint(RecentProjectsMetaInfo, { RecentProjectsResponse.RecentProjects(projects) })
  /**
   * What the test station reports for updates; mutable so that tests can change it.
   */
  private var updateState: IdeUpdatesResponse = IdeUpdatesResponse.NoUpdates
  /**
   * Sends no greeting, answers each CheckForUpdates with the current updateState, and queues any
   * other request for receive.
   */
  private val updates = Endpoint(IdeUpdatesMetaInfo, { null }) { if (it is IdeUpdatesRequest.CheckForUpdates) updateState else null }
  /**
   * Replaced on each serveStation call.
   */
  private lateinit var serverScope: CoroutineScope

  /**
   * Looked up on each access; single throws if the registry yields no provider or more than one.
   */
  private val recentProvider get() = Host.extensions("com.intellij.recentProjectsProvider").single() as RecentProjectProvider
  private val updateProvider get() = Host.extensions("com.intellij.updatesInfoProvider").single() as ExternalUpdateProvider
  /**
   * Logged events as text, for example recent.projects.queried projects_count=2.
   */
  private val usageEvents get() = StationRecentProjectsUsagesCollector.getGroup().loggedEvents

  /** The station, on a scope of its own so that a test can drop it. */
  private fun serveStation() {
    // A fresh scope with a SupervisorJob, so cancelling it stops only this server and a later call
    // can serve again.
    serverScope = CoroutineScope(SupervisorJob())
    // Both endpoints served at StationConstants.stationAddress, reread through the lambda when the
    // server binds.
    serve(serverScope, { StationConstants.stationAddress }, listOf(recents, updates))
  }

  /**
   * PER_CLASS lets this run once, as an instance method, before all tests.
   */
  @BeforeAll
  fun startStation() {
    // Every test after this one talks to the same server until a test replaces it.
    serveStation()
    // the progress of an opening is shown in the frame of an open project
    ProjectManager.getInstance().openProject(Files.createTempDirectory("project"))
  }

  /**
   * Stops whichever server serveStation started last.
   */
  @AfterAll
  fun stopStation() = serverScope.cancel()

  @BeforeEach
  fun listTwoProjects() {
    // Entries listed before the push.
    val before = listed()
    recents.send(RecentProjectsResponse.RecentProjects(projects))
    // Ends only when two entries are listed and none of them equals one listed before.
    waitFor(15) { listed().size == 2 && listed().none { it in before } }
  }

  /**
   * Unwraps each entry to the station's project data; the cast fails for an entry from any other
   * provider.
   */
  private fun listed() = recentProvider.getRecentProjects().map { (it as StationRecentProject).project }

  /**
   * Fetched afresh on each call so that assertions see the provider's current entry; single fails
   * if the id is missing or repeated.
   */
  private fun recent(id: String): RecentProject = recentProvider.getRecentProjects().single { it.projectId == id }

  /**
   * Runs the action's update on an event without data context, so its presentation holds the
   * computed enabled and visible state.
   */
  private fun AnAction.updated(): AnActionEvent = AnActionEvent(null, null).also { update(it) }

  @Test
  fun `recent projects from the station - list, open, cancel, error, extra action, usage events`() {
    // Captured once; its extra actions are used again at the end of the test.
    val alpha = recent("p1")
    assertEquals(listOf("Alpha", "Beta"), recentProvider.getRecentProjects().map { it.displayName })
    assertEquals("Running", alpha.status.statusText)
    // The action id action-view-environment is shown as View Environment, and the separator has no
    // text.
    assertEquals(listOf("View Environment", null), alpha.additionalActions.map { it.templatePresentation.text })

    // Opening only sends OpenProject; the test then answers by hand as the station.
    alpha.openProject(AnActionEvent(null, null))
    assertEquals(RecentProjectsRequest.OpenProject("p1"), recents.receive())
    recents.send(RecentProjectsResponse.OpenProjectInProgress("p1"))
    // While in progress, there is a running progress titled Opening Alpha and the entry's progress
    // text ends in an ellipsis.
    waitFor(15) { "Opening Alpha" in runningProgresses.values && recent("p1").status.progressText == "Opening\u2026" }
    recents.send(RecentProjectsResponse.OpenProjectSucceeded("p1"))
    // Success ends the progress and clears the entry's progress text.
    waitFor(15) { runningProgresses.isEmpty() && recent("p1").status.progressText == null }

    // cancelling the progress of an opening cancels it on the station
    recent("p2").openProject(AnActionEvent(null, null))
    assertEquals(RecentProjectsRequest.OpenProject("p2"), recents.receive())
    recents.send(RecentProjectsResponse.OpenProjectInProgress("p2"))
    waitFor(15) { runningProgresses.isNotEmpty() }
    // Cancelling the one running progress must reach the station as CancelProjectOpening for p2.
    runningProgresses.keys.single().cancel()
    assertEquals(RecentProjectsRequest.CancelProjectOpening("p2"), recents.receive())

    // The error text contains angle brackets, which the notification is expected to show escaped
    // as HTML entities.
    recents.send(RecentProjectsResponse.OpenProjectError("p2", "No <space> left", "disk full", listOf(Action("action-collect-logs", "Collect logs"))))
    waitFor(15) { Host.notifications.any { it.content == "No &lt;space&gt; left" } }
    // Taken as the error's notification; its title is fixed and its actions come from the error's
    // action list.
    val notification = Host.notifications.last()
    assertEquals("Cannot open the project", notification.title)
    assertEquals(listOf("Collect logs"), notification.actions.map { it.templatePresentation.text })

    // Clicking View Environment sends InvokeAction with the project id and the raw action id.
    alpha.additionalActions.first().actionPerformed(AnActionEvent(null, null))
    assertEquals(RecentProjectsRequest.InvokeAction("p1", "action-view-environment"), recents.receive())

    // Waits for the failed p2 opening's event, then checks the events of the earlier steps in any
    // order.
    waitFor(15) { usageEvents.contains("open.project.finished is_success=false") }
    // has_toolbox_status is true for p1, which has a status text, and false for p2, which has
    // none.
    assertTrue(usageEvents.containsAll(listOf("recent.projects.queried projects_count=2", "open.project.clicked has_toolbox_status=true has_toolbox_progress=false",
                                              "open.project.clicked has_toolbox_status=false has_toolbox_progress=false",
                                              "cancel.project.opening.clicked", "additional.project.action.clicked action_id=VIEW_ENVIRONMENT_ID")), usageEvents.toString())
    // The successful opening logs a varying duration, so only the prefix is compared.
    assertTrue(usageEvents.any { it.startsWith("open.project.finished is_success=true duration_ms=") }, usageEvents.toString())
  }

  @Test
  fun `a hidden project is gone at once, until the station lists it again`() {
    // Hiding sends RemoveFromRecent and is expected to drop p2 from the list before any answer.
    recent("p2").removeFromRecent()
    assertEquals(RecentProjectsRequest.RemoveFromRecent("p2"), recents.receive())
    // the station has not answered
    waitFor(15) { recentProvider.getRecentProjects().map { it.projectId } == listOf("p1") }
    // Hiding is counted as its own usage event.
    assertTrue(usageEvents.contains("remove.project.from.recent.clicked"))

    // the station's next list is the list, whether or not it still holds the project
    recents.send(RecentProjectsResponse.RecentProjects(projects))
    // The station's next list counts as is, so p2 returns.
    waitFor(15) { recentProvider.getRecentProjects().size == 2 }
  }

  @Test
  fun `a disconnect clears the list and ends pending openings, and the list comes back on reconnect`() {
    // First sets up a pending opening of p1 with its progress running.
    recent("p1").openProject(AnActionEvent(null, null))
    // Consumes the OpenProject request so that it does not reach a later receive.
    recents.receive()
    recents.send(RecentProjectsResponse.OpenProjectInProgress("p1"))
    waitFor(15) { recent("p1").status.progressText != null && runningProgresses.isNotEmpty() }

    // Closing the websocket must clear the list and end the running progress.
    recents.disconnect()
    waitFor(15) { recentProvider.getRecentProjects().isEmpty() && runningProgresses.isEmpty() }
    // The IDE reconnects and is greeted with the list again.
    waitFor(15) { recentProvider.getRecentProjects().size == 2 }
    // The listed p1 carries no leftover progress from before the disconnect.
    assertEquals(null, recent("p1").status.progressText)
  }

  /** The station's update state becomes an update of [version] (none if null); it answers each check for updates with it too. */
  private inline fun <reified T : ExternalUpdateState> stateAfter(version: String?, response: (UpdateInfo) -> IdeUpdatesResponse): T {
    // The provider's state flow, searched below for the state this call produces.
    val states = updateProvider.getUpdatesStateFlow()
    // A null version becomes an empty name, and the search below then accepts any state of type T
    // without reading its action text.
    updateState = response(UpdateInfo(version ?: ""))
    // Pushed to the connected IDE, and also kept as the answer to later update checks.
    updates.send(updateState)
    return runBlocking {
      // Waits up to 15 s for a state of type T whose action text contains the version; a null text
      // throws.
      withTimeout(15_000) { states.first { it is T && (version == null || version in it.info.action.templatePresentation.text!!) } as T }
    }
  }

  @Test
  fun `IDE updates from the station - available, downloading, ready`() {
    // UpdateAvailable becomes an Available state whose action reads Download and Install plus the
    // name.
    val run = stateAfter<ExternalUpdateState.Available>("IDE 2025.1", IdeUpdatesResponse::UpdateAvailable).info.action
    assertEquals("Download and Install IDE 2025.1", run.templatePresentation.text)
    assertTrue(run.updated().presentation.isEnabledAndVisible)
    run.actionPerformed(AnActionEvent(null, null))
    // Running it sends InstallUpdate to the station.
    assertTrue(updates.receive() is IdeUpdatesRequest.InstallUpdate)

    val downloading = stateAfter<ExternalUpdateState.Downloading>("IDE 2025.1", IdeUpdatesResponse::UpdateDownloading)
    val presentation = downloading.info.action.updated().presentation
    // While downloading, the action stays visible but disabled.
    assertTrue(presentation.isVisible && !presentation.isEnabled)

    val ready = stateAfter<ExternalUpdateState.ReadyToInstall>("IDE 2025.1", IdeUpdatesResponse::UpdateReadyToInstall)
    // Ready to install becomes an enabled Switch to action.
    assertEquals("Switch to IDE 2025.1", ready.info.action.templatePresentation.text)
    assertTrue(ready.info.action.updated().presentation.isEnabledAndVisible)
  }

  @Test
  fun `a failed update shows no update, and the action of an earlier state hides`() {
    val available = stateAfter<ExternalUpdateState.Available>("IDE 2025.2", IdeUpdatesResponse::UpdateAvailable)
    // UpdateFailed yields NoUpdates, matched without touching action text since the version is
    // null.
    stateAfter<ExternalUpdateState.NoUpdates>(null) { IdeUpdatesResponse.UpdateFailed }
    // An action kept from the earlier Available state hides once the state has moved on.
    assertTrue(!available.info.action.updated().presentation.isVisible)
  }

  @Test
  fun `the update hides when the station goes away, and runUpdate reaches the station when it is back`() {
    stateAfter<ExternalUpdateState.Available>("IDE 2025.3", IdeUpdatesResponse::UpdateAvailable)
    // Set before the drop, so the check after reconnecting is answered with 2025.4 and the new
    // state can be told from the old one.
    updateState = IdeUpdatesResponse.UpdateAvailable(UpdateInfo("IDE 2025.4"))
    // the station's socket drops
    serverScope.cancel()
    // Cleared by hand, since disconnect was not used, so later sends wait for the new connections.
    recents.client.value = null
    updates.client.value = null
    // Losing the station must hide the update.
    waitFor(15) { updateProvider.getUpdatesState() == ExternalUpdateState.NoUpdates }
    // A new server at the same address; the IDE reconnects and asks for updates again.
    serveStation()
    // the IDE asks again on its new connection
    waitFor(15) { (updateProvider.getUpdatesState() as? ExternalUpdateState.Available)?.info?.action?.templatePresentation?.text?.endsWith("2025.4") == true }
    // The new state's action must reach the new server.
    updateProvider.getUpdatesState().info.action.actionPerformed(AnActionEvent(null, null))
    assertTrue(updates.receive() is IdeUpdatesRequest.InstallUpdate)
  }

  @Test
  fun `in unattended remote-dev mode the IDE status carries the remote-dev status with its join link`() {
    // Built on an already cancelled scope, so nothing it launches runs; the test only calls
    // buildStatus.
    val discovery = DefaultDiscoveryService(CoroutineScope(Job().apply { cancel() }), IdeStationServicesClient.getInstance())
    // Without the rdserver.unattended property there is no remote-dev status.
    assertEquals(null, discovery.buildStatus().intellijRemoteDevStatus)
    System.setProperty("rdserver.unattended", "true")
    try {
      // With the property set, the status carries the join link of the test environment.
      assertEquals("tcp://127.0.0.1:5990#jt=stand-in", discovery.buildStatus().intellijRemoteDevStatus?.joinLink)
    }
    finally {
      // Cleared in finally, so the property does not leak into later tests.
      System.clearProperty("rdserver.unattended")
    }
  }

  /**
   * Reads the update info of any state that has one. NoUpdates throws, so callers read it only
   * from a state known to hold an update.
   */
  private val ExternalUpdateState.info
    get() = when (this) {
      is ExternalUpdateState.Available -> info
      is ExternalUpdateState.Downloading -> info
      is ExternalUpdateState.ReadyToInstall -> info
      ExternalUpdateState.NoUpdates -> error("no update")
    }
}
