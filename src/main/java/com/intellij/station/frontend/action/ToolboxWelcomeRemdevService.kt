/*
 * Gets an SSH remote-development connection started through Toolbox. It waits for a known Toolbox
 * status, installs or updates Toolbox when needed, makes sure a discovery connection exists, and
 * then sends a protocol-handler request carrying the IDE build. Progress and failure are published
 * through two state flows, which shouldShowPromoPopup also reads. createNewSshConnection refuses
 * to start while a previous job runs; on completion it clears the busy flag and bumps the activity
 * tracker.
 */
package com.intellij.station.frontend.action

import com.intellij.ide.ActivityTracker
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.BuildNumber
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.station.comms.common.services.IdeProtocolHandlerRequest
import com.intellij.station.comms.common.services.IdeProtocolHandlerService
import com.intellij.station.core.services.IdeStationServerService
import com.intellij.station.core.services.IdeStationServicesClient
import com.intellij.station.core.toolbox.ToolboxDiscovery
import com.intellij.station.core.toolbox.ToolboxInstallationResult
import com.intellij.station.core.toolbox.ToolboxStatus
import com.intellij.station.core.toolbox.ToolboxStatusService
import com.intellij.station.frontend.StationFrontendBundle
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration.Companion.seconds

private val logger = Logger.getInstance(ToolboxWelcomeRemdevService::class.java)

@Service(Service.Level.APP)
class ToolboxWelcomeRemdevService {
  // Set to true right after a job is launched and reset from its completion handler; it is the
  // guard against starting a second job.
  private val _isRunning = MutableStateFlow(false)
  val isRunning: StateFlow<Boolean> = _isRunning

  // Message of the last exception from a connection attempt, or null; cleared at the start of each
  // attempt.
  private val _lastError = MutableStateFlow<String?>(null)
  val lastError: StateFlow<String?> = _lastError

  // Returns false only when the promo was used, no error is pending, and Toolbox is installed
  // without needing an update; an Unsupported status with the flag stored still returns true.
  fun shouldShowPromoPopup(): Boolean {
    // Enabling the registry key makes the popup count as not shown even when the stored flag is
    // set.
    val wasShown = PropertiesComponent.getInstance().getBoolean(TOOLBOX_REMDEV_PROMO_USED)
                   && !Registry.`is`("station.frontend.welcome.screen.promo.first.time")
    if (!wasShown) {
      return true
    }

    if (lastError.value != null) {
      // There was an error to show it to the user again
      return true
    }

    val toolboxStatus = ToolboxStatusService.getInstance().toolboxStatus.value
    if (toolboxStatus !is ToolboxStatus.Installed) {
      return true
    }
    if (needUpdateToolbox(toolboxStatus)) {
      return true
    }

    return false
  }

  // An out-of-date Toolbox whose build is at or above the required version does not count as
  // needing an update.
  fun needUpdateToolbox(toolboxStatus: ToolboxStatus.Installed): Boolean =
    !toolboxStatus.isUpToDate && toolboxStatus.build < REQUIRED_TOOLBOX_VERSION

  /**
   * Create a new SSH connection via toolbox.
   *
   * The returned job completes with `false` if the connection could not be initiated; the error message is then
   * available in [lastError].
   */
  fun createNewSshConnection(project: Project?): Deferred<Boolean> {
    // Returns an already completed false result instead of queuing a second attempt; lastError is
    // left as it was.
    if (isRunning.value) {
      logger.debug("The old job is still running")
      return CompletableDeferred(false)
    }

    val asyncJob = ToolboxStatusService.getInstance()
      .coroutineScope
      .async((ModalityState.any()).asContextElement()) {
        try {
          _lastError.value = null // Clear the last error before starting the job
          createNewSshConnectionImpl(this, project)
        }
        catch (e: CancellationException) {
          // Rethrown so the deferred ends cancelled instead of completing with false.
          throw e
        }
        catch (e: Exception) {
          // Any other exception, such as the IOException for a Toolbox lacking the endpoint,
          // becomes false with its message kept for the UI.
          _lastError.value = e.message
          logger.warn("Failed to initiate new SSH connection via Toolbox", e)
          return@async false
        }
      }

    _isRunning.value = true
    // Runs on success, failure and cancellation alike, so the running flag cannot stay set.
    asyncJob.invokeOnCompletion {
      _isRunning.value = false
      ActivityTracker.getInstance().inc()
    }
    return asyncJob
  }

  private suspend fun createNewSshConnectionImpl(scope: CoroutineScope, project: Project?): Boolean {
    val toolboxStatusService = ToolboxStatusService.getInstance()
    toolboxStatusService.updateToolboxStatusSafe()

    // Suspends until the status is computed and no install is in progress.
    combine(
      toolboxStatusService.toolboxStatus,
      toolboxStatusService.toolboxInstalling,
    ) { status, isInstalling ->
      status to isInstalling
    }.first { pair ->
      val (status, isInstalling) = pair
      status !is ToolboxStatus.NotYetComputed && !isInstalling
    }
    val toolboxStatus = toolboxStatusService.toolboxStatus.value
    if (toolboxStatus is ToolboxStatus.NotYetComputed || toolboxStatus == ToolboxStatus.Unsupported) return false

    val toolboxInstallationResult = when (toolboxStatus) {
      is ToolboxStatus.NotInstalled -> {
        logger.info("Installing toolbox")
        installToolboxWithProgress(project)
      }
      is ToolboxStatus.Installed -> if (toolboxStatus.isUpToDate || toolboxStatus.build >= REQUIRED_TOOLBOX_VERSION) {
        ToolboxInstallationResult.Skipped
      }
      else {
        logger.info("Updating toolbox from ${toolboxStatus.build}")
        installToolboxWithProgress(project)
      }
      else -> return false
    }

    ensureToolboxIsRunning(scope, toolboxInstallationResult)

    val discoveryService = ApplicationManager.getApplication().serviceAsync<IdeStationServerService>().discoveryService
    // A missing discovery service or connection ends the attempt with false without setting
    // lastError.
    val connection = discoveryService.value?.connectionState?.value
    if (connection == null) {
      logger.warn("Failed to establish connection to toolbox")
      return false
    }

    // A connected Toolbox that does not advertise the protocol-handler endpoint is reported
    // through the exception path as an unsupported version.
    if (IdeProtocolHandlerService.endpoint !in connection.knownEndpoints) {
      throw IOException(StationFrontendBundle.message("popup.message.error.toolbox.version.not.supported"))
    }

    // The promo counts as used only once a compatible connection exists.
    PropertiesComponent.getInstance().setValue(TOOLBOX_REMDEV_PROMO_USED, true)

    logger.debug("Asking toolbox to initiate SSH connections")
    // The response is only logged; the method returns true whatever it contains.
    val response = IdeStationServicesClient.getInstance().request(
      /* serviceInfo = */ IdeProtocolHandlerService,
      /* request = */ IdeProtocolHandlerRequest(
        "jetbrains://remote-dev/ssh/new-environment#ideHint=" + ApplicationInfo.getInstance().build.asString()))

    logger.debug("Asking toolbox to initiate SSH connections: response is $response")
    return true
  }

  @OptIn(ExperimentalCoroutinesApi::class)
  private suspend fun ensureToolboxIsRunning(scope: CoroutineScope, toolboxInstallResult: ToolboxInstallationResult) {
    // Returns at once when a connection already exists, so Toolbox is not opened again.
    val discoveryService = ApplicationManager.getApplication().serviceAsync<IdeStationServerService>().discoveryService
    val connection = discoveryService.value?.connectionState?.value
    if (connection != null) return
    // Started in the status service's scope rather than the passed one; a fresh install adds the
    // onboarding flag.
    val openToolboxTaskAsync = ToolboxStatusService.getInstance().coroutineScope.async {
      val args = buildList {
        if (toolboxInstallResult == ToolboxInstallationResult.Installed) {
          add("--onboarding-finished")
        }
      }.toTypedArray()

      ToolboxDiscovery.openToolbox(*args)
    }
    // Yields the first connection, or Unit after 10 seconds without one; catching the timeout
    // keeps it from failing the select.
    val connectToolboxTaskAsync: Deferred<Any> = scope.async {
      try {
        withTimeout(10.seconds) {
          // waits for the first established connection of whichever discovery service is current
          discoveryService.flatMapLatest { it?.connectionState ?: flowOf(null) }
            .filterNotNull()
            .first()
        }
      }
      catch (_: TimeoutCancellationException) {
        logger.info("Could not await toolbox connection, aborting")
        Unit
      }
    }

    // Wait until either the connection is established or the open task finishes
    select {
      connectToolboxTaskAsync.onAwait { }
      // If opening Toolbox finishes first, its failure cancels the connection wait and is
      // rethrown; otherwise the connection wait is still awaited, up to its timeout.
      openToolboxTaskAsync.onJoin {
        openToolboxTaskAsync.getCompletionExceptionOrNull()?.let {
          connectToolboxTaskAsync.cancel()
          throw it
        }

        connectToolboxTaskAsync.await()
      }
    }
  }

  internal suspend fun installToolboxWithProgress(project: Project?): ToolboxInstallationResult {
    // With a project the install runs under a background progress titled from the bundle; without
    // one it runs directly in the current coroutine.
    val toolboxInstall = ToolboxWelcomeRemdevServiceInstallToolboxWithProgressInstallTaskClosure()
    return if (project != null) {
      project.withBackgroundProgress(
        StationFrontendBundle.message("progress.title.installing.toolbox"),
        ToolboxWelcomeRemdevServiceInstallTaskRunner(toolboxInstall))
    }
    else {
      toolboxInstall()
    }
  }

  companion object {
    /**
     * Application-level flag written just before the connection request is sent.
     */
    private const val TOOLBOX_REMDEV_PROMO_USED = "toolbox.promo.remotedev.used"

    /**
     * Compared with the installed Toolbox build in needUpdateToolbox and
     * createNewSshConnectionImpl.
     */
    internal val REQUIRED_TOOLBOX_VERSION = BuildNumber("", 3, 1)
  }
}
