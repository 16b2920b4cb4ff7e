/*
 * Launches a Toolbox daemon process for the running IDE and launches it again when it exits, as
 * long as the station.daemon.process.launch registry flag allows it. The init block collects the
 * flag with collectLatest, so each change cancels the work started for the previous value before
 * ToolboxDaemonLauncherWorkersStarter gets the new one. waitForInstallationAndStartWorkers checks
 * the installed Toolbox build and then runs the discovery watcher and the launch worker together.
 * Both of those workers meet at mainToolboxProcess: registered processes are stored there, and the
 * launch worker acts only while it holds null.
 */
package com.intellij.station.core.toolbox

import com.intellij.ide.ApplicationInitializedListener
import com.intellij.idea.AppMode
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.BuildNumber
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryManager
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.openapi.util.registry.RegistryValueListener
import com.intellij.station.core.services.IdeStationServerService
import com.intellij.util.application
import kotlin.random.Random
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.future.await
import org.jetbrains.annotations.ApiStatus

/**
 * Launches the Toolbox daemon process for this IDE.
 */
@Service
@ApiStatus.Internal
internal class ToolboxDaemonLauncher(private val scope: CoroutineScope) {
  // Main toolbox process being tracked
  internal val mainToolboxProcess: MutableStateFlow<ProcessHandle?> = MutableStateFlow(null)

  /** Value of the station.daemon.process.launch registry key */
  private val daemonStartEnabled = MutableStateFlow(false)

  /**
   * Requesting the service at application start creates it, which runs the init block below.
   */
  class AppInitListener : ApplicationInitializedListener {
    override suspend fun execute() {
      serviceAsync<ToolboxDaemonLauncher>()
    }
  }

  class RegistryListener : RegistryValueListener {
    override fun afterValueChanged(value: RegistryValue) {
      // Mirrors flag changes into daemonStartEnabled, which the collectLatest in init reacts to.
      if (value.key == "station.daemon.process.launch") {
        getInstance().daemonStartEnabled.value = value.asBoolean()
      }
    }
  }

  init {
    scope.launch {
      if (!AppMode.isHeadless() && !AppMode.isCommandLine() && !application.isUnitTestMode) {
        // The flag is read once here because the registry listener only reports later changes.
        daemonStartEnabled.value = RegistryManager.getInstanceAsync().`is`("station.daemon.process.launch")
        daemonStartEnabled.collectLatest(ToolboxDaemonLauncherWorkersStarter(this@ToolboxDaemonLauncher))
      }
      else {
        logger.info("Toolbox daemon launch disabled due to headless mode")
      }
    }
  }

  internal suspend fun waitForInstallationAndStartWorkers() {
    ToolboxStatusService.getInstance().updateToolboxStatusSafe()
    ToolboxStatusService.getInstance()
      .toolboxStatus.first(ToolboxDaemonLauncherStatusComputedCheck())
    val toolboxVersion = ToolboxDiscovery.getInstalledBuild()
    // A null build stops the launch just like an old one. For example, build 2.8 is below the 2.9
    // minimum and is rejected.
    if (toolboxVersion == null || toolboxVersion < BuildNumber("", 2, 9)) {
      logger.info("Installed Toolbox version is too low (${toolboxVersion}), won't launch daemon")
      return
    }
    // start the discovery watcher and the daemon launch worker
    coroutineScope {
      // coroutineScope does not return until both child workers finish, so this call stays
      // suspended while they run.
      launch(CoroutineName("ToolboxDaemonLauncher.watchToolboxDiscovery"),
             block = ToolboxDaemonLauncherDiscoveryWatcher(this@ToolboxDaemonLauncher))
      launch(CoroutineName("ToolboxDaemonLauncher.daemonLaunchWorker"),
             block = ToolboxDaemonLauncherDaemonLaunchWorker(this@ToolboxDaemonLauncher))
    }
  }

  internal suspend fun watchToolboxDiscovery() {
    IdeStationServerService.getInstance().discoveryService.collectLatest { discovery ->
      if (discovery == null) return@collectLatest
      // Whenever a new discovery service is published, collectLatest cancels the tracking of the
      // old service's connection state.
      discovery.connectionState.collectLatest(ToolboxDaemonLauncherMainProcessTracker(this@ToolboxDaemonLauncher))
    }
  }

  internal fun registerMainProcess(process: ProcessHandle) {
    // getAndUpdate returns the previous handle so it can be logged. Storing a non-null value also
    // cancels any retry loop running in daemonLaunchWorker.
    val old = mainToolboxProcess.getAndUpdate { process }
    logger.info("Tracking toolbox main process $process (old $old)")
    scope.launch(block = ToolboxDaemonLauncherRegisterMainProcessClosure(process, this))
  }

  internal suspend fun daemonLaunchWorker() {
    // No launch happens until a discovery service exists and has made its first attempt.
    val discoveryService = IdeStationServerService.getInstance().discoveryService.filterNotNull().first()
    discoveryService.awaitFirstAttempt()
    // restart the process when it goes away
    mainToolboxProcess.collectLatest { process ->
      if (process != null) return@collectLatest
      var maxRetry = Registry.intValue("station.daemon.process.max.retries")
      // a negative number of retries means effectively unlimited retries
      if (maxRetry < 0) maxRetry = Int.MAX_VALUE - 1
      var retry = 0
      while (true) {
        // Each launch attempt waits a random 1–5 seconds first.
        delay(Random.nextInt(1000, 5000).milliseconds)
        logger.info("Launching Toolbox daemon ($retry/$maxRetry)")
        val newProcess = withContext(Dispatchers.IO, ToolboxDaemonLauncherDaemonStarter(this@ToolboxDaemonLauncher))
        // if we got a process, let's wait for it to exit
        newProcess?.onExit()?.await()
        if (retry == maxRetry) {
          logger.info("Used up all $maxRetry to start the daemon process, will not retry")
          break
        }
        retry++
      }
    }
  }

  internal fun startToolboxDaemon(): ProcessHandle? {
    // The IDE's own pid is passed to the daemon after the --daemon-for-ide flag.
    return ToolboxDiscovery.launchDaemonSafe("--daemon-for-ide", ProcessHandle.current().pid().toString())
  }

  companion object {
    internal val logger: Logger = Logger.getInstance(ToolboxDaemonLauncher::class.java)

    fun getInstance(): ToolboxDaemonLauncher = service()
  }
}
