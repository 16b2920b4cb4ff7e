/*
 * Keeps a connection to the station's discovery socket open and publishes what the station reports
 * about itself. Construction starts a retrying connection loop on the IO dispatcher. Each
 * connection sends a hello that describes this IDE and reads StationHello replies into
 * connectionState. A status sender runs alongside the reader. Whenever a connection ends, the
 * state is reset to null. firstAttempt is completed by the first hello or the first finished
 * attempt, so awaitFirstAttempt returns even when no station is reachable.
 */
package com.intellij.station.core.discovery

import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.ProjectManager
import com.intellij.station.comms.common.discovery.DiscoveryMetaInfo
import com.intellij.station.comms.common.discovery.IdeHello
import com.intellij.station.comms.common.discovery.IdeStatus
import com.intellij.station.comms.common.discovery.IntellijToolInformation
import com.intellij.station.comms.common.discovery.StationHello
import com.intellij.station.comms.common.api.StationServicesClient
import com.intellij.station.core.IdeDiagnosticsService
import com.intellij.station.core.IdeServicesHostApplication
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.discovery.DiscoveryMessage
import com.intellij.station.core.impl.StationSocketConnectionLoop
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.ide.BuiltInServerManager
import java.util.UUID
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class DefaultDiscoveryService(coroutineScope: CoroutineScope, private val client: StationServicesClient) :
  DiscoveryService {
  /**
   * buildStatus doubles this period, so each status it builds tells the station to expect the next
   * one within 10000 ms.
   */
  internal val statusPeriod: Duration = 5000.toDuration(DurationUnit.MILLISECONDS)

  private val stateFlow: MutableStateFlow<StationConnection?> = MutableStateFlow(null)
  /**
   * Exposes the same flow instance as stateFlow, so every write below reaches subscribers; null
   * means no station hello is current.
   */
  override val connectionState: MutableStateFlow<StationConnection?> = stateFlow

  /**
   * Completed once the first connection attempt has ended or the station has said hello.
   */
  private val firstAttempt = CompletableDeferred<Unit>()

  /**
   * CompletableDeferred completes only once, so later complete calls are no-ops and this returns
   * at once after the first.
   */
  override suspend fun awaitFirstAttempt() = firstAttempt.await()

  init {
    coroutineScope.launch(Dispatchers.IO) {
      doDiscovery()
    }
  }

  private suspend fun doDiscovery() {
    // The loop tells when an attempt has ended, which the helper connectWithRetries does not.
    object : StationSocketConnectionLoop<DiscoveryMessage, DiscoveryMessage>("Discovery", DiscoveryMetaInfo) {
      override suspend fun finishConnection() {
        // A connection that failed, for example on a status sent to a closed socket, cancels the
        // reader before it clears the state, so the state is cleared here too.
        stateFlow.value = null
        // Completing here as well as on hello releases awaiters when the station is unreachable or
        // the socket drops before any hello.
        firstAttempt.complete(Unit)
      }

      override suspend fun CoroutineScope.handleConnection(ws: TypedWebsocketClient<DiscoveryMessage, DiscoveryMessage>) {
        val hello = buildIdeHello()
        ws.send(hello)

        // Closing the socket makes connectWithRetries reconnect with a fresh hello
        IdeServicesHostApplication.EP_NAME.addChangeListener(this) {
          logger.info("Extension set changed, restarting discovery")
          // ws.close suspends, so it runs in a coroutine of the connection scope rather than
          // inside the listener callback.
          launch {
            ws.close()
          }
        }

        launch {
          // consumeEach returns only when the incoming channel closes; control then falls through
          // to the reset and close below.
          ws.incomingMessages.consumeEach { message ->
            when (message) {
              is StationHello -> {
                // Each StationHello replaces the whole connection state; connectionId is always set
                // to an empty string here.
                stateFlow.value = StationConnection(
                  connectionId = "",
                  version = message.version,
                  knownEndpoints = message.knownEndpoints,
                  pid = message.pid
                )
                firstAttempt.complete(Unit)
              }

              else -> {
                // Other message types are logged and ignored, and the connection stays open.
                logger.warn("Unexpected message from Toolbox discovery: $message")
              }
            }
          }

          // Clearing before closing means subscribers never see a stale connection while
          // connectWithRetries sets up the next attempt.
          stateFlow.value = null
          ws.close()
        }

        // Runs as a sibling of the reader in the same connection scope and gets both the socket
        // and this service.
        launch(block = DefaultDiscoveryServiceStatusSender(ws, this@DefaultDiscoveryService))
      }
    }.connectWithRetries(client)
  }

  private fun buildIdeHello(): IdeHello {
    val appInfo = ApplicationInfo.getInstance()
    val build = appInfo.build
    val currentProcessId = ProcessHandle.current().pid()

    val server = BuiltInServerManager.getInstance()
    // Storing the token in a system property means every hello from this process, including those
    // on reconnects, carries the same token. A new one is generated only when the property is
    // absent or blank.
    var toolboxToken = System.getProperty("toolbox.notification.token")
    if (toolboxToken.isNullOrBlank()) {
      toolboxToken = UUID.randomUUID().toString()
      System.setProperty("toolbox.notification.token", toolboxToken)
    }

    val hostApplication = IdeServicesHostApplication.getInstance()
    return IdeHello(
      helloVersion = "1",
      ideId = hostApplication.ideId,
      productCode = build.productCode,
      version = build.asStringWithoutProductCode(),
      pid = currentProcessId,
      stationSocketAddress = hostApplication.bindAddress.path.toString(),
      knownEndpoints = hostApplication.knownEndpoints,
      intelliJToolInformation = IntellijToolInformation(
        builtInServerPort = server.port,
        toolboxNotificationToken = toolboxToken,
        installationDirectory = PathManager.getHomePath()
      )
    )
  }

  internal fun buildStatus(): IdeStatus {
    val diagnosticsService = IdeDiagnosticsService.getInstance()
    val (_, mainThreadFrozen) = diagnosticsService.checkMainThreadStatus()
    // The UI thread is reported responsive only when the main thread is not frozen and the backend
    // is not marked unresponsive.
    return IdeStatus(
      untilNextStatusMS = statusPeriod.inWholeMilliseconds * 2,
      isUiThreadResponsive = !mainThreadFrozen && !diagnosticsService.isBackendUnresponsive,
      openProjects = ProjectManager.getInstance().openProjects
        .map { IdeStatus.Project(it.name, it.basePath) },
      intellijRemoteDevStatus = DiscoveryRdInfoProviderExtension.remoteDevStatus
    )
  }

  companion object {
    /**
     * Shared with the anonymous connection loop in doDiscovery, which logs through it.
     */
    internal val logger = Logger.getInstance(DefaultDiscoveryService::class.java)
  }
}
