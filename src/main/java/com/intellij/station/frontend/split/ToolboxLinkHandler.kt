/*
 * Drives one client's connection to Toolbox for a single link. Constructing the handler registers
 * a remote dev session, keeps the thin client from closing on its own, and starts three jobs: the
 * link connection tracker, the station websocket loop and progress tracking. On each websocket
 * connection the station loop sends a ConnectionRequest and then starts per-connection jobs. These
 * jobs read linkRefreshRequest and fixProblemRequest, which other code emits into. Station errors
 * and link failures become progress statuses, reconnects, new-link requests or closing the client.
 * Every scope hangs off handlerLifetime, but terminateToolboxConnection cancels only the station
 * loop's scope.
 */
package com.intellij.station.frontend.split

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.util.coroutines.childScope
import com.intellij.station.comms.common.StationUnknownEndpointException
import com.intellij.station.comms.common.api.StationServicesClient
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.services.remoteDev.ClientRemoteConnectionService
import com.intellij.station.comms.common.services.remoteDev.ClientToToolboxMessage
import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage
import com.intellij.station.core.impl.StationSocketConnectionLoop
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.thinclient.link.LinkConnectionLoop
import com.jetbrains.thinclient.link.LinkConnectionUtil
import com.jetbrains.thinclient.welcomeScreen.ThinClientWelcomeManager
import java.net.ConnectException
import java.nio.file.NoSuchFileException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/**
 * Internal, so other classes in this package, such as the problem fix sender, log under the
 * handler's category.
 */
internal val logger = logger<ToolboxLinkHandler>()

/**
 * The constructor is private and create is the only way to get an instance; construction itself
 * starts every loop, so there is no separate start call.
 */
internal class ToolboxLinkHandler private constructor(
  val serviceClient: StationServicesClient,
  val link: ToolboxLink,
  val userName: String,
) {
  // Parent of both coroutine scopes; it is also passed to the exit suppression and the progress
  // handler, so all of them share one lifetime.
  private val handlerLifetime = LifetimeDefinition()
  private val handlerScope = handlerLifetime.coroutineScope.childScope("ToolboxLinkHandler")
  // Kept apart from handlerScope so that terminateToolboxConnection can stop only the station loop
  // while the link tracker and progress tracking keep running.
  internal val toolboxConnectionScope = handlerLifetime.coroutineScope.childScope("ToolboxConnectionLoop")
  // Replay of 1 keeps the latest request, so a refresh emitted while no websocket is connected
  // still reaches the forwarder that subscribes after the next connection.
  internal val linkRefreshRequest: MutableSharedFlow<Unit> = MutableSharedFlow(replay = 1)
  // Without replay or buffer, a fix request emitted while no sender is collecting is lost; each
  // pair holds the problem and an index into its fix actions.
  internal val fixProblemRequest: MutableSharedFlow<Pair<ToolboxToClientMessage.ProblemReport, Int>> = MutableSharedFlow()
  internal val linkConnectionLoop = TbxLinkConnectionLoop()

  init {
    ThinClientWelcomeManager.registerRemoteDevSession()
    // Makes sure the thin client is not automatically closed
    ThinClientWelcomeManager.suppressAutomaticClientExit(handlerLifetime, "Toolbox Link is alive for $link")
  }

  internal val progressHandler = ToolboxProgressHandler(handlerLifetime, link)

  // Must stay below progressHandler, because initializers run in textual order and moving this
  // block up would use the handler before it is assigned.
  init {
    // The tracker loop runs on the IO dispatcher, and the progress handler travels in its
    // coroutine context.
    handlerScope.launch(ToolboxProgressHandlerElement(progressHandler) + Dispatchers.IO) {
      linkConnectionLoop.runConnectionTrackerLoop(this)
    }
    // Launched in toolboxConnectionScope rather than handlerScope, which is what lets
    // terminateToolboxConnection end reconnects.
    ToolboxStationConnectionLoop().launchStationLoop()
    handlerScope.launch {
      progressHandler.trackConnectionProgress()
    }
  }

  internal fun terminateToolboxConnection() {
    logger.info("Terminating toolbox connection, there will be no reconnect")
    toolboxConnectionScope.cancel()
  }

  internal inner class ToolboxStationConnectionLoop
    : StationSocketConnectionLoop<ClientToToolboxMessage, ToolboxToClientMessage>("Toolbox Link", ClientRemoteConnectionService) {

    fun launchStationLoop() {
      toolboxConnectionScope.launch(block = ToolboxLinkHandlerToolboxStationConnectionLoopLaunchStationLoopClosure(this, this@ToolboxLinkHandler))
    }

    // Marks the station as connected and identifies the wanted plugin, environment and target IDE.
    // It then starts three children in this connection's scope, so they stop together with the
    // connection.
    override suspend fun CoroutineScope.handleConnection(ws: TypedWebsocketClient<ToolboxToClientMessage, ClientToToolboxMessage>) {
      progressHandler.stationConnectionStatus.emit(StationConnectionStatus.Connected)
      logger.info("Requesting link for $link")
      // The request is sent before the collectors start, so on this socket it always comes before
      // any refresh or fix message.
      ws.send(ClientToToolboxMessage.ConnectionRequest(link.pluginId, link.environmentId, link.targetIde))
      launch(block = ToolboxLinkHandlerIncomingMessageHandler(ws, this@ToolboxLinkHandler))
      launch(block = ToolboxLinkHandlerLinkRefreshForwarder(this@ToolboxLinkHandler, ws))
      launch(block = ToolboxLinkHandlerProblemFixRequestSender(this@ToolboxLinkHandler, ws))
    }

    // Clears any status left from a previous connection before each new attempt.
    override suspend fun beforeConnection() {
      progressHandler.statusReportedByStation.emit(null)
    }

    override suspend fun finishConnection() {
      logger.debug { "Finishing the toolbox connection" }
    }

    // Unknown endpoint is treated as permanent: the error is shown as final and the connection
    // scope is cancelled, so no reconnect follows. A refused connection or a missing socket file is
    // reported as non-final, and any other failure falls back to Connecting.
    override suspend fun handleError(t: Throwable) {
      super.handleError(t)
      when (t) {
        is StationUnknownEndpointException -> {
          progressHandler.stationConnectionStatus.emit(StationConnectionStatus.Error(StationFrontendSplitBundle.message("station.progress.unsupported.link.endpoint"), true))
          terminateToolboxConnection()
        }
        is ConnectException, is NoSuchFileException -> progressHandler.stationConnectionStatus.emit(StationConnectionStatus.Error(StationFrontendSplitBundle.message("station.progress.toolbox.is.not.running"), false))
        else -> progressHandler.stationConnectionStatus.emit(StationConnectionStatus.Connecting)
      }
    }
  }

  // Decides what happens when the link connection fails; it never retries by itself and returns
  // false in every branch.
  inner class TbxLinkConnectionLoop : LinkConnectionLoop(userName) {
    override suspend fun handleConnectionFailure(e: Throwable, isInitialConnection: Boolean): Boolean {
      // Example: with an unable-to-connect error and a state other than Terminated, a new link is
      // requested; any other error closes the client whatever isInitialConnection is.
      if (LinkConnectionUtil.isUnableToConnectError(e)) {
        val connectionState = LinkConnectionUtil.getConnectionState()
        if (connectionState is ConnectionStateKind.Terminated) {
          logger.info("Toolbox Connection Loop. Unable to connect. Connection is already terminated.")
          terminate()
        }
        else {
          logger.info("Toolbox Connection Loop. Unable to connect. Requesting a new link: ${e.message}")
          requestNewLink()
        }
      }
      else {
        logger.info("Toolbox Connection Loop. Connection is no longer possible (initial connection: $isInitialConnection). Reason: ${e.message}")
        terminate()
      }
      return false
    }

    /**
     * Launched in handlerScope, so a new link can still be requested after
     * terminateToolboxConnection has cancelled the station loop.
     */
    private fun requestNewLink() {
      handlerScope.launch(block = ToolboxLinkHandlerTbxLinkConnectionLoopRequestNewLinkClosure(this@ToolboxLinkHandler))
    }

    /**
     * Ends the link by closing the client through the progress handler rather than by cancelling
     * scopes.
     */
    override fun terminate() {
      progressHandler.closeClient()
    }
  }

  companion object {
    fun create(serviceClient: StationServicesClient, link: ToolboxLink, userName: String): ToolboxLinkHandler {
      logger.info("Starting link connection to $serviceClient with $link")
      return ToolboxLinkHandler(serviceClient, link, userName)
    }
  }
}
