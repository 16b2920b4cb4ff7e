/*
 * Finds, downloads, installs, updates and launches the toolbox app and its daemon from the IDE. An
 * install request passes through a shared "installing" flag, runs installOrUpdate on the IO
 * dispatcher, and resolves an installer distribution from the plugin's bundled folder, a registry
 * override or a download. It compares that build with the installed one, read from a live
 * discovery connection or from the per-OS binary directory. When installing, it stops running
 * toolbox processes, unpacks or mounts the distribution into a temporary folder, and runs the
 * packaged self-installer. Launching builds a per-OS command line from the same binary directory
 * lookup; macOS goes through the app bundle found with mdfind.
 */
package com.intellij.station.core.toolbox

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.process.OSProcessUtil
import com.intellij.execution.process.ProcessInfo
import com.intellij.execution.util.ExecUtil
import com.intellij.ide.IdeCoreBundle
import com.intellij.ide.plugins.PluginManager
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.idea.AppMode
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.util.BuildNumber
import com.intellij.openapi.util.io.toNioPathOrNull
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.WindowManager
import com.intellij.platform.commercial.dependencies.StationDependenciesDownloader
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.station.core.StationBundle
import com.intellij.station.core.services.IdeStationServerService
import com.intellij.util.SystemProperties
import com.intellij.util.download.DownloadableFileService
import com.intellij.util.io.Decompressor
import com.intellij.util.system.OS
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.jvm.optionals.getOrNull
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.getAndUpdate
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.intellij.build.dependencies.BuildDependenciesCommunityRoot

@ApiStatus.Internal
object ToolboxDiscovery {
  /**
   * Every debug and warn line in this object, including the output of launched commands, goes to
   * this single file-level logger.
   */
  private val LOG = fileLogger()

  /**
   * @param isFullApp true if the full-blown app should be installed/updated, false if the daemon
   */
  suspend fun findOrInstallToolbox(isFullApp: Boolean): ToolboxInstallationResult {
    // getAndUpdate sets the shared flag to true and returns the previous value. Of two overlapping
    // calls, the first reads false and proceeds, and the second reads true and returns Skipped
    // without touching the flag.
    val wasInstalling = ToolboxStatusService.getInstance()._toolboxInstalling.getAndUpdate { true }
    if (wasInstalling) {
      LOG.debug("Toolbox is already being installed. Skipping another attempt")
      return ToolboxInstallationResult.Skipped
    }
    return try {
      // Installation reads files, downloads and waits on external processes, so it runs on the IO
      // dispatcher instead of the caller's thread.
      withContext(Dispatchers.IO) {
        installOrUpdate(isFullApp)
      }
    }
    finally {
      // Only the call that set the flag reaches here, since the skipped path returns before the
      // try. The flag is cleared first so that the status refresh below no longer sees an install
      // in progress.
      ToolboxStatusService.getInstance()._toolboxInstalling.value = false
      ToolboxStatusService.getInstance().updateToolboxStatusSafe()
    }
  }

  /**
   * Returns the installer distribution (null if it is not available) together with its build number.
   */
  @OptIn(ExperimentalPathApi::class)
  suspend fun findOrDownloadFreshToolboxInstaller(
    allowDownload: Boolean,
  ): Pair<Path?, BuildNumber> {
    // The bundled folder is the "toolbox" subfolder of the enabled station plugin;
    // discoverToolboxInstallerPath throws if the plugin is missing.
    val toolbox = discoverToolboxInstallerPath()

    val bundledFiles = try {
      toolbox.listDirectoryEntries()
    } catch (_: IOException) {
      // A missing or unreadable folder counts as empty, which moves resolution to the override or
      // download path below.
      emptyList()
    }
    // For example, entries [archive, build.txt] return the archive with the build parsed from
    // build.txt. Zero entries, one entry or three entries fall through.
    if (bundledFiles.size == 2) { // exactly one distribution and build.txt
      val buildTxt = toolbox.resolve("build.txt")
      val buildTxtContent = buildTxt.readText()
      val version = BuildNumber.fromString(buildTxtContent)
                    ?: error("Invalid version: $buildTxtContent")
      return bundledFiles.filterNot { it == buildTxt }.single() to version
    }

    val runningFromSources = PluginManagerCore.isRunningFromSources() || AppMode.isRunningFromDevBuild()
    val buildNumberOverride = Registry.stringValue("station.toolbox.build.number.override")

    // The version source is chosen in order: a non-blank registry override first, then build.txt
    // in the plugin folder for a packaged IDE, then the dependency metadata of the source checkout
    // when running from sources or a dev build.
    val actualVersion = if (buildNumberOverride.isNotBlank()) {
      buildNumberOverride
    }
    else if (!runningFromSources) {
      toolbox.resolve("build.txt").readText() // it is an unbundled distribution, has build.txt
    }
    else {
      StationDependenciesDownloader.getToolboxBuildNumber(BuildDependenciesCommunityRoot(Path.of(PathManager.getCommunityHomePath())))
    }

    val toolboxBuildNumber = BuildNumber.fromString(actualVersion) ?: error("Invalid version: $actualVersion")
    // With downloads disallowed, callers still get the expected build number but no distribution
    // path.
    if (!allowDownload) {
      LOG.debug("Toolbox discovery is not allowed to download its distribution")
      return null to toolboxBuildNumber
    }

    val downloadFileName = StationDependenciesDownloader.getDownloadFileName(toolboxBuildNumber.toString())
    val fileInfo = DownloadableFileService.getInstance()
      .createFileDescription(StationDependenciesDownloader.getDownloadLink(downloadFileName), downloadFileName)

    // The project of the most recently focused IDE frame, if any, is used only to show a
    // cancellable background progress for the download.
    val currentProject = (WindowManager.getInstance().mostRecentFocusedWindow as? IdeFrame)?.project

    // installOrUpdate deletes this folder with the downloaded distribution after use
    val targetDir = Files.createTempDirectory(downloadFileName)
    val downloader = DownloadableFileService.getInstance().createDownloader(listOf(fileInfo), downloadFileName)

    val downloaded = if (currentProject != null) {
      withBackgroundProgress(
        currentProject,
        title = IdeCoreBundle.message("progress.download.0.title", StringUtil.capitalize(downloadFileName)),
        cancellable = true
      ) {
        downloader.download(targetDir.toFile())
      }
    } else {
      downloader.download(targetDir.toFile())
    }.map { it.first }
    // An empty result means nothing usable was fetched. The temporary folder is removed here
    // because no caller will get a path inside it.
    if (downloaded.isEmpty()) {
      LOG.warn("Failed to download toolbox installer")
      targetDir.deleteRecursively()
      return null to toolboxBuildNumber
    }
    return downloaded.first().toPath() to toolboxBuildNumber
  }

  /**
   * Throws instead of returning null: both the lookup of the enabled plugin and its path are
   * required to resolve installer locations.
   */
  private fun discoverToolboxInstallerPath(): Path {
    val plugin = PluginManager.getInstance().findEnabledPlugin(PluginId.getId("com.jetbrains.station"))
                 ?: error("Can't find enabled station plugin")

    val pluginPath = plugin.getPluginPath() ?: error("Station plugin path must not be null")
    return pluginPath.resolve("toolbox")
  }

  /**
   * Cancellation is rethrown so coroutine cancellation keeps working. IO and other failures are
   * only logged, so callers never see an exception from installation.
   */
  suspend fun findOrInstallToolboxSafe(isFullApp: Boolean) {
    try {
      findOrInstallToolbox(isFullApp)
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: IOException) {
      LOG.warn("Toolbox installation failed, IO", e)
    }
    catch (e: Exception) {
      LOG.warn("Toolbox installation failed with internal error", e)
    }
  }

  /**
   * Same policy as findOrInstallToolboxSafe: cancellation propagates, all other exceptions are
   * logged and swallowed.
   */
  fun openToolboxSafe(vararg args: String) {
    try {
      openToolbox(*args)
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: IOException) {
      LOG.warn("Toolbox opening failed, IO", e)
    }
    catch (e: Exception) {
      LOG.warn("Toolbox opening failed with internal error", e)
    }
  }

  fun openToolbox(vararg args: String) {
    val commandLine = createLaunchToolboxCommand(false, *args)
    if (commandLine != null) {
      LOG.warn("Launching toolbox command: ${commandLine.commandLineString}")
      // The second argument is false, so a launcher still running after five seconds is left alive
      // rather than destroyed, and the output collected so far is returned.
      val output = CapturingProcessHandler(commandLine).runProcess(5000, false) // 5 seconds timeout
      // A timeout counts like exit code 0 because a launched app may simply keep running. For
      // example, a timeout with empty stderr is recorded as an installation attempt, while exit
      // code 1 or any stderr text is not.
      if (output.isTimeout || output.exitCode == 0) {
        if (output.stderr.isEmpty()) {
          ToolboxStatusService.getInstance().rememberAboutInstallationAttempt()
        }
      }
      LOG.warn("Output of the toolbox command: exit code ${output.exitCode}, stderr: ${output.stderr}")
    }
  }

  fun launchDaemonSafe(vararg args: String): ProcessHandle? {
    createLaunchToolboxCommand(true, *args)?.let { cmd ->
      val builder = cmd.toProcessBuilder()
      // Both streams are discarded so the long-running daemon cannot block on a full pipe that
      // nobody reads. The caller gets only the process handle and does not wait for it.
      builder.redirectOutput(ProcessBuilder.Redirect.DISCARD)
      builder.redirectError(ProcessBuilder.Redirect.DISCARD)
      return try {
        builder.start().toHandle()
      }
      catch (ex: Exception) {
        // A failed start is logged and turns into null, so start failures never reach the caller.
        LOG.error("Failed to launch daemon", ex)
        null
      }
    } ?: run {
      LOG.warn("Unable to launch daemon: can't find the executable")
      return null
    }
  }

  private fun createLaunchToolboxCommand(forDaemon: Boolean, vararg args: String): GeneralCommandLine? {
    // Returns null when no executable path can be derived for this OS, or for the daemon on macOS.
    val execPath = discoverToolboxExecutablePath(forDaemon) ?: return null
    val exePath: String = execPath.toAbsolutePath().toString()
    return when (OS.CURRENT) {
      OS.Windows -> GeneralCommandLine(exePath, *args)
      OS.Linux -> GeneralCommandLine(exePath, *args)
      // On macOS the path is the app bundle, which is started through the system "open" command
      // rather than executed directly.
      OS.macOS -> GeneralCommandLine("open", exePath, *args)
      else -> null.also {
        LOG.debug("Toolbox is not possible to launch on ${OS.CURRENT}")
      }
    }
  }

  internal fun getInstalledBuild(): BuildNumber? {
    // A live discovery connection wins over the file system because it reports the version of the
    // running instance.
    getInstalledBuildFromDiscovery()?.let { build ->
      LOG.debug("Toolbox installation detected at $build via discovery")
      return build
    }
    val toolboxBinDir = discoverToolboxBinaryDir()
    if (toolboxBinDir.isDirectory()) {
      LOG.debug("Toolbox installation detected at $toolboxBinDir")
      // Installations up to this build have no build.txt, so its absence maps to this cutoff. A
      // present build.txt must hold a strictly greater build, or require throws.
      val lastVersionWithNoBuildNumber = checkNotNull(BuildNumber.fromString("2.6.0.34345"))
      val buildNumberFile = toolboxBinDir.resolve("build.txt")
      if (!buildNumberFile.isRegularFile()) {
        LOG.debug("$buildNumberFile file not found, assuming $lastVersionWithNoBuildNumber or earlier")
        return lastVersionWithNoBuildNumber
      }

      val buildNumberFileContents = buildNumberFile.readText()
      val build = BuildNumber.fromString(buildNumberFileContents) ?: error("Invalid build number: $buildNumberFileContents")
      // require returns Unit, so let swaps in the parsed build as the result once the check
      // passes.
      return require(build > lastVersionWithNoBuildNumber) {
        "$buildNumberFile contains $build, but it can only be present after $lastVersionWithNoBuildNumber"
      }.let { build }
    }
    else {
      LOG.debug("$toolboxBinDir directory not found, assuming no Toolbox installation")
      return null
    }
  }

  private fun getInstalledBuildFromDiscovery(): BuildNumber? {
    with(service<IdeStationServerService>()) {
      // Either no discovery service or no current connection returns null, and getInstalledBuild
      // then falls back to the binary directory.
      val service = this.discoveryService.value ?: return null
      val connection = service.connectionState.value ?: return null
      LOG.debug("Toolbox installation from discovery: v${connection.version}, pid: ${connection.pid}")
      // May still be null if the reported version string does not parse as a build number.
      return BuildNumber.fromString(connection.version)
    }
  }

  private fun discoverToolboxBinaryDir(): Path {
    val home = SystemProperties.getUserHome().toNioPathOrNull()!!

    return when (OS.CURRENT) {
      OS.Windows -> {
        // The known-folder lookup is preferred. When it yields no path, the conventional
        // AppData\Local under the user home is used.
        val localAppData = Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_LocalAppData).toNioPathOrNull()
                           ?: home.resolve("AppData").resolve("Local")

        localAppData.resolve("JetBrains").resolve("Toolbox").resolve("bin")
      }
      OS.Linux -> {
        home.resolve(Path.of(".local/share/JetBrains/Toolbox/bin"))
      }
      OS.macOS -> {
        // On macOS the "binary directory" is the bundle's Contents folder, where getInstalledBuild
        // looks for build.txt.
        discoverToolboxAppOnMacOS().resolve("Contents")
      }
      else -> error("Not supported: ${OS.CURRENT}")
    }
  }

  /**
   * null if impossible to locate
   */
  private fun discoverToolboxExecutablePath(forDaemon: Boolean): Path? {
    val execName = if (forDaemon) "jetbrainsd" else "jetbrains-toolbox"

    val executablePath = when (OS.CURRENT) {
      // Windows and Linux share the binary directory. Windows appends ".exe"; for example, the
      // daemon becomes jetbrainsd.exe.
      OS.Windows -> discoverToolboxBinaryDir().resolve("${execName}.exe")
      OS.Linux -> discoverToolboxBinaryDir().resolve(execName)
      OS.macOS -> if (forDaemon) {
        LOG.warn("Can't launch daemon on macOS yet")
        null
      }
      else {
        // For the full app on macOS the bundle itself is returned, matching the "open" launch in
        // createLaunchToolboxCommand.
        discoverToolboxAppOnMacOS()
      }
      else -> {
        LOG.debug("Toolbox executable is not available on ${OS.CURRENT}")
        null
      }
    }

    // The fallback applies only to the daemon, only when its binary is absent, and only with the
    // registry flag on. The recursive call passes false, so it recurses at most once.
    if (executablePath != null && !Files.exists(executablePath) && forDaemon && Registry.`is`("station.daemon.process.allow.default.exe.fallback")) {
      LOG.debug("Daemon binary not found, falling back to normal binary")
      return discoverToolboxExecutablePath(false)
    }
    return executablePath
  }

  private fun discoverToolboxAppOnMacOS(): Path {
    val fallbackPath = Path.of("/Applications/JetBrains Toolbox.app")
    return try {
      // Asks Spotlight for bundles with this identifier. The first result line is taken as the app
      // location, and empty output keeps the default /Applications path.
      val searchForInstallationDirectoryCommand = GeneralCommandLine("mdfind", "kMDItemCFBundleIdentifier=\"com.jetbrains.toolbox\"")
      val firstLine = ExecUtil.execAndGetOutput(searchForInstallationDirectoryCommand).stdoutLines.firstOrNull()
      LOG.debug("Toolbox installation directory: $firstLine")

      if (firstLine.isNullOrEmpty()) {
        fallbackPath
      }
      else {
        firstLine.toNioPathOrNull() ?: fallbackPath
      }
    } catch (exception: IOException) {
      LOG.warn("Failed to discover Toolbox app on macOS. Falling back to the default path", exception)
      fallbackPath
    }
  }

  @OptIn(ExperimentalPathApi::class)
  internal suspend fun installOrUpdate(isFullApp: Boolean): ToolboxInstallationResult {
    // Downloading is allowed here, so dist is null only when a download was attempted and failed.
    val (dist, distVersion) = findOrDownloadFreshToolboxInstaller(true)
    // Read before the null check so both values are known when the branch below compares them.
    val installedBuild = getInstalledBuild()
    if (dist == null) {
      LOG.debug("Toolbox installer distribution was not found. Abort process")
      throw IOException(StationBundle.message("action.InstallOrUpdateToolboxActionWrapper.error.distribution.not.found"))
    }

    return try {
      if (installedBuild != null) {
        // Only a strictly older install is updated. For example, installed 2.5 and distribution
        // 2.6 gives Updated, while equal or newer builds give Skipped.
        if (installedBuild < distVersion) {
          LOG.debug("Found toolbox v$installedBuild, will update to v$distVersion from ${dist}")
          installToolbox(dist, isFullApp)
          LOG.debug("Toolbox update completed")
          ToolboxInstallationResult.Updated
        }
        else {
          LOG.debug("Toolbox v$installedBuild is already installed")
          ToolboxInstallationResult.Skipped
        }
      }
      else {
        LOG.debug("No Toolbox installation found, will install v$distVersion from ${dist}")
        installToolbox(dist, isFullApp)
        LOG.debug("Toolbox installation completed")
        ToolboxInstallationResult.Installed
      }
    }
    finally {
      // A downloaded distribution is deleted with its temporary folder; a bundled one stays.
      if (!dist.startsWith(discoverToolboxInstallerPath())) dist.parent.deleteRecursively()
    }
  }

  suspend fun installToolbox(dist: Path, isFullApp: Boolean) {
    // Running Toolbox processes are stopped before install so the self-installer can replace their
    // files; if any survives, installation fails.
    killAllToolboxProcesses().let { if (!it) {
      LOG.warn("Failed to kill alive toolbox process")
      error("Failed to kill alive toolbox process")
    } }

    // On Windows and Linux this folder receives the extracted files; on macOS it is the mount
    // point of the disk image.
    val preTarget = Files.createTempDirectory("jbapp")

    try {
      extractDistTo(dist, preTarget)

      // The same distribution installs either the app or the daemon; the executable name and the
      // --install-type value are chosen together.
      val (execName, installationType) = if (isFullApp) "jetbrains-toolbox" to "APP" else "jetbrainsd" to "DAEMON"
      val executable = when (OS.CURRENT) {
        OS.Windows -> preTarget.resolve("$execName.exe")
        // The Linux archive keeps its executables under bin once extractDistTo has stripped the
        // top-level folder.
        OS.Linux -> preTarget.resolve("bin").resolve(execName)
        OS.macOS -> preTarget.resolve("JetBrains Toolbox.app").resolve("Contents").resolve("MacOS").resolve("jetbrains-toolbox")
        else -> error("Not supported: ${OS.CURRENT}")
      }

      val options = mutableListOf("--install")
      options.add("--install-type=${installationType}")

      if (OS.CURRENT == OS.macOS && isFullApp) {
        // Only the full app on macOS gets an explicit install target; other cases rely on the
        // installer's own default.
        options.add("--install-target=/Applications/JetBrains Toolbox.app")
      }

      val gcl = GeneralCommandLine(listOf(executable.toAbsolutePath().toString()) + options)
      val selfInstallProcess = gcl.toProcessBuilder().start()
      // waitFor returns false on timeout instead of throwing; the installer is then destroyed, and
      // the next check turns it into a failure.
      if (!selfInstallProcess.waitFor(10, TimeUnit.MINUTES)) selfInstallProcess.destroyForcibly()
      // After a forced destroy the process may still be alive, and then require fails. Otherwise
      // exitValue below is safe to read.
      require(!selfInstallProcess.isAlive)
      // Stderr is read only after the process ends, so the failure message contains whatever the
      // installer wrote.
      require(selfInstallProcess.exitValue() == 0) { "Failed to install $dist: ${selfInstallProcess.errorStream.bufferedReader().readText()}" }
      LOG.debug("${gcl.preparedCommandLine} returned 0 in time")
    }
    finally {
      // Runs even when extraction or install fails, so a temporary folder or mount is not left
      // behind.
      cleanupExtractedDist(dist, preTarget)
    }
  }

  internal suspend fun extractDistTo(dist: Path, target: Path) {
    LOG.debug("Installing Toolbox from $dist")
    when (OS.CURRENT) {
      OS.Windows -> {
        // On Windows the distribution is itself an executable, asked to unpack into the target
        // through its self-extract argument.
        val gcl = GeneralCommandLine(dist.toString(), "self-extract", target.toAbsolutePath().toString())
        val installerProcess = gcl.toProcessBuilder().start()
        if (!installerProcess.waitFor(60, TimeUnit.SECONDS)) installerProcess.destroyForcibly()
        require(!installerProcess.isAlive)
        require(installerProcess.exitValue() == 0) { "Failed to install $dist: ${installerProcess.errorStream.bufferedReader().readText()}" }
        LOG.debug("${gcl.preparedCommandLine} returned 0 in time")
      }
      OS.Linux -> {
        Decompressor.Tar(dist).run {
          // The archive's files sit under a top folder named after the file without ".tar.gz". For
          // example, entries under "tb-1.0/" in "tb-1.0.tar.gz" land directly in target.
          removePrefixPath(dist.name.removeSuffix(".tar.gz"))
          extract(target)
        }
      }
      OS.macOS -> {
        LOG.debug("Mounting $dist as $target")
        // Mounts the image read-only at the target folder without opening a window, running a file
        // system check or showing it in Finder, so installToolbox can find the bundle inside.
        val gcl = GeneralCommandLine("hdiutil", "attach", "-readonly", "-noautoopen", "-noautofsck", "-nobrowse",
                                     "-mountpoint", target.toAbsolutePath().toString(), dist.toAbsolutePath().toString())
        val process = gcl.toProcessBuilder().start()
        if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly()
        require(!process.isAlive)
        require(process.exitValue() == 0) { "Failed to mount $dist: ${process.errorStream.bufferedReader().readText()}" }
        LOG.debug("Mounted $dist as $target")
      }
      else -> error("Not supported: ${OS.CURRENT}")
    }
  }

  @OptIn(ExperimentalPathApi::class)
  private fun cleanupExtractedDist(dist: Path, target: Path) {
    when (OS.CURRENT) {
      // Extracted copies are plain folders and are deleted.
      OS.Windows, OS.Linux -> target.deleteRecursively()
      OS.macOS -> {
        LOG.debug("Un-mounting $dist")
        // On macOS the target is a mount point, so it is force-detached. A failed detach throws
        // from this finally-path cleanup.
        val gcl = GeneralCommandLine("hdiutil", "detach", "-force", target.toAbsolutePath().toString())
        val process = gcl.toProcessBuilder().start()
        if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly()
        require(!process.isAlive)
        require(process.exitValue() == 0) { "Failed to un-mount $dist: ${process.errorStream.bufferedReader().readText()}" }
        LOG.debug("Un-mounted $dist")
      }
      else -> error("Not supported: ${OS.CURRENT}")
    }
  }

  private suspend fun killAllToolboxProcesses(): Boolean {
    try {
      for (process in listRunningToolboxProcesses()) {
        // The handle is taken before signalling so the wait below can observe the exit; a pid that
        // already vanished has ended, and nothing is left to stop.
        val processHandle = ProcessHandle.of(process.pid).getOrNull()
        if (processHandle == null) {
          LOG.debug("Failed to get handle for $process, it has already ended")
          continue
        }

        LOG.debug("Terminating process $process")
        try {
          // Graceful termination is tried first; platforms where it is unsupported throw, and the
          // process is then killed outright.
          OSProcessUtil.terminateProcessGracefully(process.pid)
          LOG.debug("Process $process was gracefully terminated")
        } catch (e: UnsupportedOperationException) {
          LOG.debug("Failed to gracefully terminate process $process, killing it")
          OSProcessUtil.killProcess(process.pid)
        }
        // wait up to 5 seconds for the process to exit
        withTimeout(5000) { processHandle.onExit().await() }
        // A process whose onExit completed should be dead. This check turns any remaining one into
        // a failed kill.
        require(!processHandle.isAlive) { "Failed to kill process $process" }
        LOG.debug("Process $process was terminated")
      }
      // An empty process list also returns true, so installation proceeds when nothing is running.
      return true
    } catch (e: Throwable) {
      // A cancelled caller goes on being cancelled; a timeout or another failure is a failed kill.
      coroutineContext.ensureActive()
      LOG.warn("Failed to kill all toolbox processes", e)
      return false
    }
  }

  fun listRunningToolboxProcesses(): List<ProcessInfo> {
    // Matching is by the end of the executable display name, so only processes of the full app are
    // found here; a process named jetbrainsd does not match.
    return OSProcessUtil.getProcessList()
      .filter { it.executableDisplayName.endsWith("jetbrains-toolbox") }
  }
}
