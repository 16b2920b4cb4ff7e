/*
 * Keeps a discovery connection to Toolbox open. A loop started in `init` on the IO dispatcher
 * opens a websocket through `client`, sends an `IdeHello` describing this IDE process, and hands
 * the session to a closure that runs until the connection ends. Failures are logged and retried
 * after a pause. `connectionState` exposes the current `StationConnection`, or null, and
 * `buildStatus` assembles the IDE's reachability and open-project report.
 */
package com.intellij.station.core.discovery

import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.ProjectManager
import com.intellij.station.comms.common.api.StationServicesClient
import com.intellij.station.comms.common.discovery.DiscoveryMetaInfo
import com.intellij.station.comms.common.discovery.IdeHello
import com.intellij.station.comms.common.discovery.IdeStatus
import com.intellij.station.comms.common.discovery.IntellijToolInformation
import com.intellij.station.core.IdeDiagnosticsService
import com.intellij.station.core.IdeServicesHostApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.coroutineScope
import org.jetbrains.ide.BuiltInServerManager
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds

internal class DefaultDiscoveryService(
  coroutineScope: CoroutineScope, private val client: StationServicesClient
) : DiscoveryService {
  companion object {
    internal val logger = Logger.getInstance(DefaultDiscoveryService::class.java)
  }

  internal val statusPeriod = 5000.milliseconds
  internal var stateFlow = MutableStateFlow<StationConnection?>(null)
  override val connectionState: MutableStateFlow<StationConnection?> = stateFlow

  init {
    coroutineScope.launch(Dispatchers.IO) {
      // Holds the class of the last logged failure, so a run of failures of the same class logs
      // one warning; the reporter passed to `doDiscovery` clears it.
      var lastExceptionType: Any? = null
      while (coroutineScope.isActive) {
        try {
          logger.debug("Performing discovery connection to Toolbox")
          doDiscovery {
            lastExceptionType = null
          }
          logger.info("Discovery disconnected normally; is Toolbox restarting?")
        }
        catch (t: Throwable) {
          // Rethrowing cancellation lets the loop end when the scope is cancelled instead of
          // treating it as a failed attempt.
          if (t is CancellationException) throw t
          // A failure of a different class, or the first one after a reset, is logged again.
          if (t::class.java != lastExceptionType) {
            logger.warn("Discovery connection failed with exception", t)
            lastExceptionType = t::class.java
          }
        }
        // The loop waits 5000 ms before reconnecting, after both a normal disconnect and a
        // failure.
        delay(5000)
      }
    }
  }

  internal suspend fun doDiscovery(
    successReporter: () -> Unit
  ) {
    val ws = client.websocket(DiscoveryMetaInfo)
    ws.send(buildIdeHello())

    // The session runs in its own scope until the connection ends
    coroutineScope(DefaultDiscoveryServiceDoDiscoveryClosure2(successReporter, ws, this))
  }

  private fun buildIdeHello(): IdeHello {
    val build = ApplicationInfo.getInstance().build
    val currentProcessId = ProcessHandle.current().pid()
    val builtinServer = BuiltInServerManager.getInstance()

    // The token is created only when the property is missing or blank and is then stored, so every
    // hello from this process carries the same token.
    var toolboxToken = System.getProperty("toolbox.notification.token")
    if (toolboxToken.isNullOrBlank()) {
      toolboxToken = UUID.randomUUID().toString()
      System.setProperty("toolbox.notification.token", toolboxToken)
    }

    val hostApplication = IdeServicesHostApplication.getInstance()
    return IdeHello(
      protocolVersion = "1",
      ideId = hostApplication.ideId,
      productCode = build.productCode,
      buildNumberWithoutProductCode = build.asStringWithoutProductCode(),
      processId = currentProcessId,
      domainSocket = hostApplication.bindAddress.path.toString(),
      knownEndpoints = hostApplication.knownEndpoints,
      toolData = IntellijToolInformation(
        builtinServer.port, toolboxToken, PathManager.getHomePath()
      )
    )
  }

  internal fun buildStatus(): IdeStatus {
    val diagnosticsService = IdeDiagnosticsService.getInstance()
    val (_, isFrozen) = diagnosticsService.checkMainThreadStatus()
    return IdeStatus(
      nextStatusSkewAllowedMs = statusPeriod.inWholeMilliseconds * 2,
      reachable = !isFrozen && !diagnosticsService.isBackendUnresponsive(),
      openProjects = ProjectManager.getInstance().openProjects.map {
        IdeStatus.Project(
          displayString = it.name, processableLocation = it.basePath
        )
      },
      remoteDev = DiscoveryRdInfoProviderExtension.getRemoteDevStatus()
    )
  }
}
