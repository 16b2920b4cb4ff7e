/*
 * Tests the welcome-screen remote development popup and ToolboxWelcomeRemdevService. It covers the
 * open, wait and send-link flow, the update rule, when the promo popup shows, and the panel shown
 * for each station app status. The tests run in the @Order sequence and share application-level
 * state: the status service's flows, the registry, PropertiesComponent and Host.popups. A value
 * set by one test can therefore still hold in a later one. shown() reduces a Swing tree to a Shown
 * value, and the tests compare it with expected states. Station serves the discovery and protocol
 * handler endpoints at StationConstants.stationAddress.
 */
package com.intellij.station.frontend.action

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.util.BuildNumber
import com.intellij.openapi.util.registry.Registry
import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.StationRestRequestHandler
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.discovery.DiscoveryMessage
import com.intellij.station.comms.common.discovery.DiscoveryMetaInfo
import com.intellij.station.comms.common.discovery.IdeHello
import com.intellij.station.comms.common.discovery.StationHello
import com.intellij.station.comms.common.services.IdeProtocolHandlerRequest
import com.intellij.station.comms.common.services.IdeProtocolHandlerResponse
import com.intellij.station.comms.common.services.IdeProtocolHandlerService
import com.intellij.station.comms.common.utils.StationConstants
import com.intellij.station.core.services.IdeStationServerService
import com.intellij.station.core.toolbox.ToolboxStatus
import com.intellij.station.core.toolbox.ToolboxStatusService
import com.intellij.station.frontend.StationFrontendBundle
import com.intellij.station.frontend.setFlow
import com.intellij.station.frontend.setStatus
import com.intellij.station.frontend.useTempHomeAndPlugin
import com.intellij.station.serve
import com.intellij.station.waitFor
import com.intellij.ui.InlineBanner
import com.intellij.util.ui.AsyncProcessIcon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import standin.host.Host
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel

@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ToolboxWelcomeRemdevTest {
  /**
   * Runs for each test instance and sets user.home and idea.plugin.path before the service is
   * looked up. Under JUnit's default per-method lifecycle, each test gets a fresh temporary
   * folder.
   */
  private val home = useTempHomeAndPlugin()
  private val service = service<ToolboxWelcomeRemdevService>()

  /** What the popup shows: progress text, button text and whether it is enabled, error text; null where hidden. */
  private data class Shown(val progress: String?, val button: String?, val enabled: Boolean, val error: String?)

  /**
   * Finds the parts by type. There must be one InlineBanner, one JButton outside the banner, one
   * progress label (the JLabel next to the AsyncProcessIcon that is not the icon itself) and one
   * label in the banner. Each single() call throws if the layout gains or loses such a component.
   */
  private fun shown(content: JComponent): Shown {
    // Checks the component and each ancestor up to, but not including, content's parent, so a
    // hidden container inside the popup hides the component too.
    fun visible(c: Component) = generateSequence(c) { it.parent }.takeWhile { it !== content.parent }.all { it.isVisible }
    val banner = all(content).filterIsInstance<InlineBanner>().single()
    val button = all(content).filterIsInstance<JButton>().single { it !in all(banner) }
    val progress = all(all(content).filterIsInstance<AsyncProcessIcon>().single().parent).filterIsInstance<JLabel>().single { it !is AsyncProcessIcon }
    // Turns the banner's HTML into plain text: "<html>Too old<br>update</html>" becomes "Too old
    // update".
    val error = all(banner).filterIsInstance<JLabel>().single().text.replace("<br>", " ").replace(Regex("<[^>]*>"), "")
    // The enabled flag is reported even when the button is hidden, so Shown(null, null, true, …)
    // means a hidden button that is still enabled.
    return Shown(progress.text.takeIf { visible(progress) }, button.text.takeIf { visible(button) }, button.isEnabled, error.takeIf { visible(banner) })
  }

  private fun awaitShown(content: JComponent, expected: Shown) {
    // A timeout is swallowed, so that assertEquals then reports the expected and actual Shown
    // values side by side.
    runCatching { waitFor(20) { shown(content) == expected } }
    assertEquals(expected, shown(content))
  }

  /** A station that answers each IDE hello with the given endpoints and takes protocol links. */
  private class Station(var endpoints: List<String>) {
    /**
     * Unlimited, so the protocol handler's send never suspends.
     */
    val links = Channel<String>(Channel.UNLIMITED)
    /**
     * Set on each connection; the test later sends a new hello through it.
     */
    var ide: TypedWebsocketClient<DiscoveryMessage, DiscoveryMessage>? = null
    /**
     * Reads endpoints on each call, so appending to them changes every later hello.
     */
    fun hello() = StationHello("v1", "3.2", endpoints)

    private val discovery = object : StationWebsocketRequestHandler<DiscoveryMessage, DiscoveryMessage> {
      override val metaInfo = DiscoveryMetaInfo
      override fun connected(scope: CoroutineScope, client: TypedWebsocketClient<DiscoveryMessage, DiscoveryMessage>, context: HttpContext) {
        ide = client
        // Answers each IdeHello with a hello built from the endpoints at that moment.
        scope.launch { for (message in client.incomingMessages) if (message is IdeHello) client.send(hello()) }
      }
    }
    private val protocolHandler = object : StationRestRequestHandler<IdeProtocolHandlerRequest, IdeProtocolHandlerResponse> {
      override val metaInfo = IdeProtocolHandlerService
      // Records the requested URI for the test and answers with a response of 0 and null.
      override suspend fun handle(request: IdeProtocolHandlerRequest, context: HttpContext) =
        IdeProtocolHandlerResponse(0, null).also { links.send(request.uri) }
    }

    init {
      serve(CoroutineScope(SupervisorJob()), { StationConstants.stationAddress }, listOf(discovery, protocolHandler))
    }
  }

  @Test
  @Order(1)
  fun `the popup opens the station app, waits for it and sends the new SSH link`() = runBlocking {
    // Builds an installed app under the temporary home, with build 3.2 and a launcher script that
    // only creates the "opened" file.
    val bin = Files.createDirectories(home.resolve(".local/share/JetBrains/Toolbox/bin"))
    Files.writeString(bin.resolve("build.txt"), "3.2")
    val opened = home.resolve("opened")
    val launcher = Files.writeString(bin.resolve("jetbrains-toolbox"), "#!/bin/sh\ntouch '$opened'\n")
    // Owner execute permission is set so that the launcher script can run.
    Files.setPosixFilePermissions(launcher, PosixFilePermissions.fromString("rwx------"))

    // no project: the popup itself has the station app's status computed
    ToolboxWelcomeRemdevPanel.showPopup(AnActionEvent(null, null))
    // The popup just shown is the last entry of Host.popups.
    val popup: JBPopup = Host.popups.last()
    awaitShown(popup.content, Shown(null, message("popup.action.remote.development.moves.to.toolbox.open"), true, null))

    all(popup.content).filterIsInstance<JButton>().last().doClick()
    // Proves the button ran the launcher before the popup is checked for its progress state.
    waitFor(20) { Files.exists(opened) }
    awaitShown(popup.content, Shown(message("popup.message.progress.opening.toolbox"), null, false, null))
    // the station comes up without /protocolHandler: too old
    val station = Station(listOf("/discovery"))
    // A station that lacks /protocolHandler makes the popup show the version error. The button is
    // hidden but still enabled.
    awaitShown(popup.content, Shown(null, null, true, message("popup.message.error.toolbox.version.not.supported")))

    station.endpoints += "/protocolHandler"
    // Pushes a fresh hello over the kept connection, because the station only sends one in answer
    // to an IdeHello.
    station.ide!!.send(station.hello())
    // Waits until the IDE's discovery state lists the new endpoint, so that the retry below sees
    // it.
    waitFor(20) { "/protocolHandler" in IdeStationServerService.getInstance().discoveryService.value?.connectionState?.value?.knownEndpoints.orEmpty() }
    all(popup.content).filterIsInstance<JButton>().single { it.text == message("popup.action.remote.development.try.again") }.doClick()
    // The link the popup sends is the one that reaches the station's protocol handler.
    assertEquals("jetbrains://remote-dev/ssh/new-environment#ideHint=IU-253.1", withTimeout(10_000) { station.links.receive() })
    waitFor(20) { !popup.isVisible }
  }

  @Test
  @Order(2)
  fun `an update is needed only below 3_1 and when not up to date`() {
    // The cases are: 3.0.9 and not up to date needs an update; 3.0 and up to date does not; 3.1
    // and not up to date does not.
    assertTrue(service.needUpdateToolbox(ToolboxStatus.Installed(BuildNumber("", 3, 0, 9), isUpToDate = false, isRunning = false)))
    assertFalse(service.needUpdateToolbox(ToolboxStatus.Installed(BuildNumber("", 3, 0), isUpToDate = true, isRunning = false)))
    assertFalse(service.needUpdateToolbox(ToolboxStatus.Installed(BuildNumber("", 3, 1), isUpToDate = false, isRunning = false)))
  }

  @Test
  @Order(3)
  fun `the promo popup shows until used, then again on an error, a missing or old app, or by registry`() {
    val fine = ToolboxStatus.Installed(BuildNumber("", 3, 2), isUpToDate = true, isRunning = true)
    // An up-to-date, running app, so only the used flag decides the first two cases.
    setStatus(fine)
    PropertiesComponent.getInstance().setValue("toolbox.promo.remotedev.used", false)
    assertTrue(service.shouldShowPromoPopup())
    PropertiesComponent.getInstance().setValue("toolbox.promo.remotedev.used", true)
    assertFalse(service.shouldShowPromoPopup())

    // The registry key makes the popup show even though it has been used. It is turned off again
    // so that each later case tests only its own condition.
    Registry.get("station.frontend.welcome.screen.promo.first.time").setValue("true")
    assertTrue(service.shouldShowPromoPopup())
    Registry.get("station.frontend.welcome.screen.promo.first.time").setValue("false")
    // Writes the service's private _lastError flow by reflection, as a failed action would.
    setFlow(service, "_lastError", "failed")
    assertTrue(service.shouldShowPromoPopup())
    setFlow(service, "_lastError", null)
    setStatus(ToolboxStatus.NotInstalled)
    assertTrue(service.shouldShowPromoPopup())
    // An installed app that is not up to date brings the popup back.
    setStatus(ToolboxStatus.Installed(BuildNumber("", 3, 0), isUpToDate = false, isRunning = true))
    assertTrue(service.shouldShowPromoPopup())
  }

  @Test
  @Order(4)
  fun `the panel for each status of the station app`() {
    // Sets the status, then builds a new panel without a project and reads what it shows.
    fun panelFor(status: ToolboxStatus) = setStatus(status).let { shown(ToolboxWelcomeRemdevPanel(null).createPanel()) }
    assertEquals(Shown(message("popup.message.progress.searching.for.toolbox"), null, false, null), panelFor(ToolboxStatus.NotYetComputed))
    assertEquals(Shown(null, message("popup.action.remote.development.moves.to.toolbox.install"), true, null), panelFor(ToolboxStatus.NotInstalled))
    // Unsupported shows the install button, but disabled.
    assertEquals(Shown(null, message("popup.action.remote.development.moves.to.toolbox.install"), false, null), panelFor(ToolboxStatus.Unsupported))
    assertEquals(Shown(null, message("popup.action.remote.development.moves.to.toolbox.update"), true, null),
                 panelFor(ToolboxStatus.Installed(BuildNumber("", 3, 0), isUpToDate = false, isRunning = false)))
    assertEquals(Shown(null, message("popup.action.remote.development.moves.to.toolbox.open"), true, null),
                 panelFor(ToolboxStatus.Installed(BuildNumber("", 3, 0), isUpToDate = true, isRunning = false)))
    // The installing flag replaces NotInstalled's enabled install button with the installing
    // progress text, and it is cleared afterwards.
    ToolboxStatusService.getInstance()._toolboxInstalling.value = true
    assertEquals(Shown(message("popup.message.progress.toolbox.is.installing"), null, false, null), panelFor(ToolboxStatus.NotInstalled))
    ToolboxStatusService.getInstance()._toolboxInstalling.value = false
  }

  private fun message(key: String) = StationFrontendBundle.message(key)

  /**
   * Depth-first list of the component followed by all its descendants.
   */
  private fun all(c: Component): List<Component> = listOf(c) + ((c as? Container)?.components?.flatMap { all(it) } ?: emptyList())
}
