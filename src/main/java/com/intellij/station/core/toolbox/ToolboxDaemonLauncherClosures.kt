/*
 * Suspend function objects that pass flow values or coroutine scopes on to ToolboxDaemonLauncher.
 * Each forwards to one launcher method or ProcessHandle lookup, so they can be handed to
 * collectors and launch calls in place of lambdas. The scope-taking ones ignore their scope, and
 * the launcher itself holds all state.
 */
package com.intellij.station.core.toolbox

import com.intellij.station.core.discovery.StationConnection
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.optionals.getOrNull

/**
 * Starts the workers while daemon launching is enabled.
 */
internal class ToolboxDaemonLauncherWorkersStarter(private val launcher: ToolboxDaemonLauncher) : suspend (Boolean) -> Unit {
  override suspend fun invoke(enabled: Boolean) {
    // A false value does nothing here; workers already running are left alone.
    if (enabled) launcher.waitForInstallationAndStartWorkers()
  }
}

/**
 * Waits until the station status has been computed.
 */
internal class ToolboxDaemonLauncherStatusComputedCheck : suspend (ToolboxStatus) -> Boolean {
  /**
   * True for every computed status, including NotInstalled and Unsupported, so a wait on this ends
   * on any answer.
   */
  override suspend fun invoke(status: ToolboxStatus): Boolean = status != ToolboxStatus.NotYetComputed
}

/**
 * Runs the launcher's discovery watch; the given scope is not used.
 */
internal class ToolboxDaemonLauncherDiscoveryWatcher(private val launcher: ToolboxDaemonLauncher) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = launcher.watchToolboxDiscovery()
}

/**
 * Runs the launcher's daemon launch worker; the given scope is not used.
 */
internal class ToolboxDaemonLauncherDaemonLaunchWorker(private val launcher: ToolboxDaemonLauncher) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = launcher.daemonLaunchWorker()
}

/**
 * Tracks the station's main process, whose pid the station tells in its hello.
 */
internal class ToolboxDaemonLauncherMainProcessTracker(private val launcher: ToolboxDaemonLauncher) : suspend (StationConnection?) -> Unit {
  override suspend fun invoke(connection: StationConnection?) {
    // A null connection, or one with a null pid, returns without registering anything.
    val pid = connection?.pid ?: return
    // ProcessHandle.of is empty when no live process has that pid, and then nothing is registered.
    ProcessHandle.of(pid).getOrNull()?.let(launcher::registerMainProcess)
  }
}

/**
 * Suspends until the given main process exits, through the launcher.
 */
internal class ToolboxDaemonLauncherRegisterMainProcessClosure(
  private val process: ProcessHandle,
  private val launcher: ToolboxDaemonLauncher,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = launcher.awaitMainProcessExit(process)
}

internal class ToolboxDaemonLauncherDaemonStarter(private val launcher: ToolboxDaemonLauncher) : suspend (CoroutineScope) -> ProcessHandle? {
  /**
   * Hands back whatever startToolboxDaemon returns, null included.
   */
  override suspend fun invoke(scope: CoroutineScope): ProcessHandle? = launcher.startToolboxDaemon()
}
