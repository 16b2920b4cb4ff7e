/*
 * Finds, installs and launches a Toolbox distribution for the station plugin, using
 * ToolboxStatusService as the shared status that other code reads. The installer comes from the
 * plugin's toolbox directory, or is downloaded when running from sources or a dev server.
 * installOrUpdate compares that version with the build read from the per-OS install directory and
 * calls installToolbox only when nothing is installed or the installed build is older.
 * installToolbox stops running Toolbox processes, unpacks the distribution into a temporary
 * directory, runs the unpacked executable with --install and then cleans up. The launch methods
 * build a per-OS command line from the discovered executable path.
 */
package com.intellij.station.core.toolbox

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.OSProcessUtil
import com.intellij.execution.process.ProcessInfo
import com.intellij.execution.util.ExecUtil
import com.intellij.ide.plugins.PluginManager
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.idea.AppMode
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.util.BuildNumber
import com.intellij.openapi.util.io.toNioPathOrNull
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.commercial.dependencies.StationDependenciesDownloader
import com.intellij.util.SystemProperties
import com.intellij.util.system.OS
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.absolutePathString
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.jvm.optionals.getOrNull
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.intellij.build.dependencies.BuildDependenciesCommunityRoot
import org.jetbrains.intellij.build.dependencies.JdkDownloader

@ApiStatus.Internal
object ToolboxDiscovery {
  /**
   * With a bundled toolbox directory, the directory must hold exactly build.txt and one installer,
   * and the installer path is returned with the parsed build.txt version. Otherwise the version
   * comes from the community checkout. A null path means downloading was not allowed. For example,
   * a directory holding build.txt and an installer gives size 2, and filterNot leaves the
   * installer for single().
   */
  suspend fun findOrDownloadFreshToolboxInstaller(allowDownload: Boolean): Pair<Path?, BuildNumber> {
    val toolbox = discoverToolboxInstallerPath()
    if (toolbox.isDirectory()) {
      val files = toolbox.listDirectoryEntries()
      // Any other entry count fails with IllegalArgumentException before build.txt is read.
      require(files.size == 2)

      val buildTxt = toolbox.resolve("build.txt")
      val buildTxtContent = buildTxt.readText()
      val version = checkNotNull(BuildNumber.fromString(buildTxtContent)) { "Invalid version: $buildTxtContent" }

      // The entries are resolved against the same toolbox path as buildTxt, so path equality
      // removes exactly the build.txt entry.
      val dist = files.filterNot { it == buildTxt }.single()
      return dist to version
    }
    else {
      // Without a bundled directory, only development runs may continue; any other run fails here
      // with IllegalArgumentException.
      require(PluginManagerCore.isRunningFromSources() || AppMode.isDevServer())
      val communityRoot = BuildDependenciesCommunityRoot(Path.of(PathManager.getCommunityHomePath()))
      val versionString = StationDependenciesDownloader.getToolboxBuildNumber(communityRoot)
      val version = checkNotNull(BuildNumber.fromString(versionString)) { "Invalid version: $versionString" }
      if (!allowDownload) {
        LOG.debug("Toolbox discovery is not allowed to download its distribution")
        return null to version
      }
      val downloaded = StationDependenciesDownloader.downloadToolbox(
        communityRoot,
        operatingSystem = JdkDownloader.OS.getCurrent(),
        architecture = JdkDownloader.Arch.getCurrent(),
      )
      return downloaded.source to version
    }
  }

  /**
   * Each missing piece (unknown plugin ID, plugin not enabled, null plugin path) throws
   * IllegalStateException. The returned path is not checked for existence, so the caller's
   * isDirectory test decides which branch is taken.
   */
  private fun discoverToolboxInstallerPath(): Path {
    val id = checkNotNull(PluginId.findId("com.jetbrains.station")) { "Can't find station plugin ID" }
    val descriptor = checkNotNull(PluginManager.getInstance().findEnabledPlugin(id)) { "Can't find enabled station plugin" }
    val pluginPath = checkNotNull(descriptor.getPluginPath()) { "Station plugin path must not be null" }
    return pluginPath.resolve("toolbox")
  }

  /**
   * Starts the daemon executable without waiting for it and returns its handle. It returns null
   * when no executable path exists or the process fails to start, so a caller can only tell
   * failure apart by the null.
   */
  fun launchDaemonSafe(vararg args: String): ProcessHandle? {
    val launchToolboxCommand = createLaunchToolboxCommand(true, *args)
    if (launchToolboxCommand != null) {
      val processBuilder = launchToolboxCommand.toProcessBuilder()
      // Nothing reads the child's output, and an unread pipe could fill and block the daemon, so
      // both streams are discarded.
      processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD)
      processBuilder.redirectError(ProcessBuilder.Redirect.DISCARD)
      return try {
        processBuilder.start().toHandle()
      }
      catch (ex: Exception) {
        LOG.error("Failed to launch daemon", ex)
        null
      }
    }
    else {
      LOG.warn("Unable to launch daemon: can't find the executable")
      return null
    }
  }

  /**
   * Runs the full app command synchronously. An installation attempt is recorded only for exit
   * code 0 with empty stderr, and execution failures are logged and swallowed. When no executable
   * path is found, the method does nothing.
   */
  fun openToolboxSafe() {
    val launchToolboxCommand = createLaunchToolboxCommand()
    if (launchToolboxCommand != null) {
      LOG.warn("Launching toolbox command: ${launchToolboxCommand.commandLineString}")
      val output = try {
        ExecUtil.execAndGetOutput(launchToolboxCommand)
      }
      catch (e: Exception) {
        LOG.warn("Toolbox opening failed", e)
        return
      }
      if (output.exitCode == 0 && output.stderr.isEmpty()) {
        ToolboxStatusService.getInstance().rememberAboutInstallationAttempt()
      }
      LOG.warn("Output of the toolbox command: exit code ${output.exitCode}, stderr: ${output.stderr}")
    }
  }

  /**
   * The status is set to Installing before any work, and the finally block always recomputes it,
   * so Installing does not outlive the attempt. Only IllegalStateException and IOException are
   * logged and swallowed. Others, such as IllegalArgumentException from the require calls or
   * cancellation, propagate after the status refresh.
   */
  internal suspend fun findOrInstallToolboxSafe(isFullApp: Boolean) {
    val status = ToolboxStatusService.getInstance().toolboxStatus
    if (status.value == ToolboxStatus.Installing) {
      LOG.debug("Toolbox is already being installed. Skipping another attempt")
      return
    }

    ToolboxStatusService.getInstance().toolboxStatus.value = ToolboxStatus.Installing
    try {
      withContext(Dispatchers.IO, ToolboxDiscoveryFindOrInstallToolboxSafeClosure2(isFullApp))
    }
    catch (ex: IllegalStateException) {
      LOG.debug("Toolbox installation failed with internal error", ex)
    }
    catch (ex: IOException) {
      LOG.debug("Toolbox installation failed, IO", ex)
    }
    finally {
      ToolboxStatusService.getInstance().updateToolboxStatusSafe()
    }
  }

  internal suspend fun installOrUpdate(isFullApp: Boolean) {
    val (dist, distVersion) = findOrDownloadFreshToolboxInstaller(allowDownload = true)
    val installedBuild = getInstalledBuild()
    if (dist == null) {
      LOG.debug("Toolbox installer distribution was not found. Abort process")
    }
    else if (installedBuild != null) {
      if (installedBuild < distVersion) {
        LOG.debug("Found toolbox v$installedBuild, will update to v$distVersion from $dist")
        installToolbox(dist, isFullApp)
        LOG.debug("Toolbox update completed")
      }
      else {
        LOG.debug("Toolbox v$installedBuild is already installed")
      }
    }
    else {
      LOG.debug("No Toolbox installation found, will install v$distVersion from $dist")
      installToolbox(dist, isFullApp)
      LOG.debug("Toolbox installation completed")
    }
  }

  /** Terminates all running Toolbox processes first and fails the installation if that fails. */
  suspend fun installToolbox(dist: Path, isFullApp: Boolean) {
    // The installer overwrites the running binaries, so installation fails when any running
    // Toolbox cannot be stopped.
    if (!killAllToolboxProcesses()) {
      error("Failed to kill alive toolbox process")
    }

    // The temporary directory is the extraction target on Windows and the mount point on macOS,
    // and the finally block deletes or detaches it whether installation succeeds or fails.
    val preTarget = Files.createTempDirectory("jbapp")
    try {
      extractDistTo(dist, preTarget)

      // A full app installs the jetbrains-toolbox executable as type APP, and otherwise jetbrainsd
      // is installed as type DAEMON.
      val (executableName, installType) = if (isFullApp) "jetbrains-toolbox" to "APP"
      else "jetbrainsd" to "DAEMON"

      val executableFileName = when (OS.CURRENT) {
        OS.Windows -> "$executableName.exe"
        OS.macOS -> TODO("somewhere in Helpers")
        OS.Linux -> executableName
        else -> error("Not supported: ${OS.CURRENT}")
      }
      val executable = preTarget.resolve(executableFileName)
      val gcl = GeneralCommandLine(executable.toAbsolutePath().toString(), "--install", "--install-type=$installType")

      val selfInstallProcess = gcl.toProcessBuilder().start()
      // waitFor returns false on timeout without throwing; a hung installer is then destroyed, and
      // the isAlive check below turns it into a failure.
      if (!selfInstallProcess.waitFor(10, TimeUnit.MINUTES)) selfInstallProcess.destroyForcibly()
      // exitValue throws while the process is still running, so liveness is checked first.
      require(!selfInstallProcess.isAlive)
      require(selfInstallProcess.exitValue() == 0) {
        "Failed to install $dist: ${selfInstallProcess.errorStream.reader().readText()}"
      }
      LOG.debug("${gcl.preparedCommandLine} returned 0 in time")
    }
    finally {
      cleanupExtractedDist(dist, preTarget)
    }
  }

  /**
   * On Windows the installer extracts itself into target. On macOS the image is attached at target
   * instead, so target then stays in use until cleanupExtractedDist detaches it. Each external
   * step gets 60 seconds, and a timeout, a nonzero exit or an unsupported OS throws.
   */
  internal suspend fun extractDistTo(dist: Path, target: Path) {
    LOG.debug("Installing Toolbox from $dist")
    when (OS.CURRENT) {
      OS.Windows -> {
        val gcl = GeneralCommandLine(dist.toString(), "self-extract", target.toAbsolutePath().toString())
        val installerProcess = gcl.toProcessBuilder().start()
        // Same timeout pattern as the installer: a self-extract still running after 60 seconds is
        // destroyed and fails the require below.
        if (!installerProcess.waitFor(60, TimeUnit.SECONDS)) installerProcess.destroyForcibly()
        require(!installerProcess.isAlive)
        require(installerProcess.exitValue() == 0) {
          "Failed to install $dist: ${installerProcess.errorStream.reader().readText()}"
        }
        LOG.debug("${gcl.preparedCommandLine} returned 0 in time")
      }
      OS.Linux -> {
        TODO("untar")
      }
      OS.macOS -> {
        LOG.debug("Mounting $dist as $target")
        // hdiutil attaches the image read-only, without opening a Finder window, without a
        // filesystem check and hidden from the Finder sidebar, at the given mount point.
        val gcl = GeneralCommandLine(
          "hdiutil",
          "attach",
          "-readonly",
          "-noautoopen",
          "-noautofsck",
          "-nobrowse",
          "-mountpoint", target.toAbsolutePath().toString(),
          dist.toAbsolutePath().toString()
        )
        val process = gcl.toProcessBuilder().start()
        if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly()
        require(!process.isAlive)
        require(process.exitValue() == 0) { "Failed to mount $dist: ${process.errorStream.reader().readText()}" }
        LOG.debug("Mounted $dist as $target")
      }
      else -> error("Not supported: ${OS.CURRENT}")
    }
  }

  @OptIn(ExperimentalPathApi::class)
  private fun cleanupExtractedDist(dist: Path, target: Path) {
    when (OS.CURRENT) {
      OS.Windows,
      OS.Linux -> {
        target.deleteRecursively()
      }
      OS.macOS -> {
        LOG.debug("Un-mounting $dist")
        val gcl = GeneralCommandLine("hdiutil", "detach", "-force", target.toAbsolutePath().toString())
        val process = gcl.toProcessBuilder().start()
        if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly()
        require(!process.isAlive)
        require(process.exitValue() == 0) { "Failed to un-mount $dist: ${process.errorStream.reader().readText()}" }
        LOG.debug("Un-mounted $dist")
      }
      else -> error("Not supported: ${OS.CURRENT}")
    }
  }

  /**
   * Matches by suffix of the executable display name, so only processes named like the full app
   * are returned; the jetbrainsd name does not match.
   */
  fun listRunningToolboxProcesses(): List<ProcessInfo> {
    return OSProcessUtil.getProcessList().filter { process -> process.executableDisplayName.endsWith("jetbrains-toolbox") }
  }

  /**
   * Returns true when there are no matching processes. For each live process it tries graceful
   * termination, falls back to a kill, waits up to 5000 ms and then requires that the process has
   * ended. Any exception, including the timeout, turns the whole result into false after logging.
   */
  private suspend fun killAllToolboxProcesses(): Boolean = runCatching {
    for (process in listRunningToolboxProcesses()) {
      // A null handle means the process has already ended, so there is nothing left to stop.
      val handle = ProcessHandle.of(process.pid).getOrNull()
      if (handle == null) {
        LOG.debug("Failed to get handle for $process, it has already ended")
        continue
      }
      LOG.debug("Terminating process $process")
      try {
        OSProcessUtil.terminateProcessGracefully(process.pid)
        LOG.debug("Process $process was gracefully terminated")
      }
      catch (e: UnsupportedOperationException) {
        LOG.debug("Failed to gracefully terminate process $process, killing it")
        OSProcessUtil.killProcess(process.pid)
      }
      // withTimeout throws TimeoutCancellationException once 5000 ms pass, and runCatching catches
      // it.
      withTimeout(5000L, ToolboxDiscoveryKillAllToolboxProcessesClosure3(handle))
      require(!handle.isAlive) { "Failed to kill process $process" }
      LOG.debug("Process $process was terminated")
    }
    true
  }.getOrElse { e ->
    // A cancelled caller goes on being cancelled; a timeout or another failure is a failed kill.
    coroutineContext.ensureActive()
    LOG.warn("Failed to kill all toolbox processes", e)
    return false
  }

  /**
   * Returns null when the binary directory is missing. A missing build.txt is treated as the fixed
   * baseline build. A present build.txt must parse and be strictly greater than that baseline:
   * "2.6.0.34345" fails the require, while "2.6.1.40000" is returned.
   */
  internal fun getInstalledBuild(): BuildNumber? {
    val binDir = discoverToolboxBinaryDir()

    if (binDir.isDirectory()) {
      LOG.debug("Toolbox installation detected at $binDir")

      val lastVersionWithNoBuildNumber = checkNotNull(BuildNumber.fromString("2.6.0.34345"))

      val buildTxt = binDir.resolve("build.txt")
      if (!buildTxt.isRegularFile()) {
        LOG.debug("$buildTxt file not found, assuming $lastVersionWithNoBuildNumber or earlier")
        return lastVersionWithNoBuildNumber
      }

      val buildTxtContents = buildTxt.readText()
      // Unparsable contents throw IllegalStateException, which findOrInstallToolboxSafe logs and
      // swallows.
      val buildNumber = BuildNumber.fromString(buildTxtContents)
                        ?: throw IllegalStateException("Invalid build number: $buildTxtContents")

      require(buildNumber > lastVersionWithNoBuildNumber) {
        "$buildTxt contains $buildNumber, but it can only be present after $lastVersionWithNoBuildNumber"
      }
      return buildNumber
    }
    else {
      LOG.debug("$binDir directory not found, assuming no Toolbox installation")
      return null
    }
  }

  /**
   * Windows uses the LocalAppData known folder, falling back to AppData\Local under the user home.
   * Linux uses ~/.local/share/JetBrains/Toolbox/bin. macOS uses the Contents folder of the
   * discovered app bundle. The method throws when the user home does not convert to a path or the
   * OS is unsupported.
   */
  private fun discoverToolboxBinaryDir(): Path {
    val userHome = checkNotNull(SystemProperties.getUserHome().toNioPathOrNull())

    return when (OS.CURRENT) {
      OS.Windows -> {
        val localAppData = Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_LocalAppData).toNioPathOrNull()
                           ?: userHome.resolve("AppData").resolve("Local")

        localAppData.resolve("JetBrains").resolve("Toolbox").resolve("bin")
      }
      OS.Linux -> userHome.resolve(Path.of(".local/share/JetBrains/Toolbox/bin"))
      OS.macOS -> {
        discoverToolboxAppOnMacOS().resolve("Contents")
      }
      else -> error("Not supported: ${OS.CURRENT}")
    }
  }

  /**
   * On macOS the app bundle itself is the full-app path, and no daemon path exists. When the
   * daemon binary is missing and the registry key allows it, the method recurses with forDaemon
   * false. That call cannot recurse again because the fallback requires forDaemon. Example: a
   * missing jetbrainsd.exe on Windows yields the jetbrains-toolbox.exe path, whose existence is
   * not checked.
   */
  private fun discoverToolboxExecutablePath(forDaemon: Boolean): Path? {
    val exeName = if (forDaemon) "jetbrainsd" else "jetbrains-toolbox"
    var initialPath = when (OS.CURRENT) {
      OS.Windows -> discoverToolboxBinaryDir().resolve("$exeName.exe")
      OS.Linux -> discoverToolboxBinaryDir().resolve(exeName)
      OS.macOS -> {
        if (forDaemon) {
          LOG.warn("Can't launch daemon on macOS yet")
          null
        }
        else {
          discoverToolboxAppOnMacOS()
        }
      }
      else -> {
        LOG.debug("Toolbox executable is not available on ${OS.CURRENT}")
        null
      }
    }
    if (initialPath != null && !initialPath.exists() && forDaemon && Registry.`is`("station.daemon.process.allow.default.exe.fallback")) {
      LOG.debug("Daemon binary not found, falling back to normal binary")
      initialPath = discoverToolboxExecutablePath(false)
    }
    return initialPath
  }

  /**
   * Spotlight is queried by bundle identifier, and the first output line is taken as the bundle
   * path. Empty output, an unconvertible line or an IOException all return the /Applications path,
   * which is not checked for existence.
   */
  private fun discoverToolboxAppOnMacOS(): Path {
    val fallbackPath = Path.of("/Applications/JetBrains Toolbox.app")
    try {
      val searchForInstallationDirectoryCommand = GeneralCommandLine(
        "mdfind", "kMDItemCFBundleIdentifier=\"com.jetbrains.toolbox\""
      )
      val result = ExecUtil.execAndGetOutput(searchForInstallationDirectoryCommand)
      val line = result.stdoutLines.firstOrNull()
      LOG.debug("Toolbox installation directory: $line")
      if (line.isNullOrEmpty()) {
        return fallbackPath
      }
      val path = line.toNioPathOrNull() ?: return fallbackPath
      return path
    }
    catch (e: IOException) {
      LOG.warn("Failed to discover Toolbox app on macOS. Falling back to the default path", e)
      return fallbackPath
    }
  }

  /**
   * Windows and Linux run the executable directly with the arguments. macOS passes the bundle path
   * to open, which launches the app bundle. An unsupported OS, or a missing executable path, gives
   * null.
   */
  private fun createLaunchToolboxCommand(forDaemon: Boolean = false, vararg args: String): GeneralCommandLine? {
    val path = discoverToolboxExecutablePath(forDaemon) ?: return null
    val exePath = path.absolutePathString()
    return when (OS.CURRENT) {
      OS.Windows,
      OS.Linux -> GeneralCommandLine(exePath, *args)
      OS.macOS -> {
        GeneralCommandLine("open", exePath, *args)
      }
      else -> {
        LOG.debug("Toolbox is not possible to launch on ${OS.CURRENT}")
        null
      }
    }
  }
}
