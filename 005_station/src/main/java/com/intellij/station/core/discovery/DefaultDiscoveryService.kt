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
import com.intellij.station.core.impl.connectWithRetries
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

class DefaultDiscoveryService(coroutineScope: CoroutineScope, private val connectorProvider: StationServicesClient) :
  DiscoveryService {
  internal val statusPeriod: Duration = 5000.toDuration(DurationUnit.MILLISECONDS)

  private val stateFlow: MutableStateFlow<StationConnection?> = MutableStateFlow(null)
  override val connectionState: MutableStateFlow<StationConnection?> = stateFlow

  init {
    // Discovery runs on the IO dispatcher because it blocks on socket connects and retries for the
    // lifetime of the scope.
    coroutineScope.launch(Dispatchers.IO) {
      doDiscovery()
    }
  }

  private suspend fun doDiscovery() {
    connectWithRetries(connectorProvider, "Discovery", DiscoveryMetaInfo) { ws ->
      val hello = buildIdeHello()
      // The hello must be the first message sent on each new socket, since the station learns the
      // IDE's identity from it.
      ws.send(hello)

      // Closing the socket makes connectWithRetries reconnect with a fresh hello
      IdeServicesHostApplication.EP_NAME.addChangeListener(this) {
        logger.info("Extension set changed, restarting discovery")
        launch {
          ws.close()
        }
      }

      launch {
        ws.incomingMessages.consumeEach { message ->
          when (message) {
            is StationHello -> {
              // Each StationHello replaces the whole connection state; sessionId is always set to
              // an empty string here.
              stateFlow.value = StationConnection(
                sessionId = "",
                stationVersion = message.version,
                stationEndpoints = message.knownEndpoints
              )
            }

            else -> {
              logger.warn("Unexpected message from Toolbox discovery: $message")
            }
          }
        }

        // The incoming stream has ended, so the station connection is cleared before the socket is
        // closed; observers see null until a new StationHello arrives.
        stateFlow.value = null
        ws.close()
      }

      // This closure is launched on the same socket scope as the reader, so it stops with the
      // connection.
      launch(block = DefaultDiscoveryServiceDoDiscoveryClosure2x3(ws, this@DefaultDiscoveryService))
    }
  }

  private fun buildIdeHello(): IdeHello {
    val appInfo = ApplicationInfo.getInstance()
    val build = appInfo.build
    val currentProcessId = ProcessHandle.current().pid()

    val server = BuiltInServerManager.getInstance()
    // The token is stored as a system property so every hello built in this process reuses one
    // value across reconnects; a new UUID is generated only when the property is missing or blank.
    var toolboxToken = System.getProperty("toolbox.notification.token")
    if (toolboxToken.isNullOrBlank()) {
      toolboxToken = UUID.randomUUID().toString()
      System.setProperty("toolbox.notification.token", toolboxToken)
    }

    val hostApplication = IdeServicesHostApplication.getInstance()
    return IdeHello(
      schemaVersion = "1",
      ideId = hostApplication.ideId,
      productCode = build.productCode,
      buildNumber = build.asStringWithoutProductCode(),
      pid = currentProcessId,
      socketPath = hostApplication.bindAddress.path.toString(),
      communicationVersions = hostApplication.knownEndpoints,
      intellijToolInformation = IntellijToolInformation(
        port = server.port,
        token = toolboxToken,
        homePath = PathManager.getHomePath()
      )
    )
  }

  internal fun buildStatus(): IdeStatus {
    val diagnosticsService = IdeDiagnosticsService.getInstance()
    // downtimeMillis is twice the status period, 5000 ms * 2 = 10000 ms, so one delayed status
    // report doesn't mark the IDE as gone.
    val (_, mainThreadFrozen) = diagnosticsService.checkMainThreadStatus()
    return IdeStatus(
      downtimeMillis = statusPeriod.inWholeMilliseconds * 2,
      isResponsive = !mainThreadFrozen && !diagnosticsService.isBackendUnresponsive,
      projects = ProjectManager.getInstance().openProjects
        .map { IdeStatus.Project(it.name, it.basePath) },
      remoteDevStatus = DiscoveryRdInfoProviderExtension.getRemoteDevStatus()
    )
  }

  companion object {
    private val logger = Logger.getInstance(DefaultDiscoveryService::class.java)
  }
}
