/*
 * Finds, downloads, installs and launches the Toolbox app for the station plugin, using
 * OS-specific paths and external processes. findOrDownloadFreshToolboxInstaller yields an
 * installer distribution and its build number. installOrUpdate compares that number with
 * getInstalledBuild and, when needed, calls installToolbox. installToolbox stops running toolbox
 * processes, unpacks or mounts the distribution into a temp directory, runs its self-installer and
 * always cleans up. findOrInstallToolboxSafe brackets this with the shared ToolboxStatusService
 * status, and the launch helpers resolve executables through discoverToolboxExecutablePath and
 * discoverToolboxBinaryDir.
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
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.util.BuildNumber
import com.intellij.openapi.util.io.toNioPathOrNull
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.commercial.dependencies.StationDependenciesDownloader
import com.intellij.util.SystemProperties
import com.intellij.util.download.DownloadableFileService
import com.intellij.util.system.OS
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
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

@ApiStatus.Internal
object ToolboxDiscovery {
  private val LOG = fileLogger()

  /**
   * Returns the installer path, or null when none can be had, paired with its build number. A
   * packaged build reads the version from the plugin's toolbox/build.txt. Running from sources or
   * a dev build takes it from the community root's build dependencies instead. Unparsable version
   * text throws IllegalStateException through error().
   */
  suspend fun findOrDownloadFreshToolboxInstaller(allowDownload: Boolean): Pair<Path?, BuildNumber> {
    val toolbox = discoverToolboxInstallerPath()
    if (!PluginManagerCore.isRunningFromSources() && !AppMode.isRunningFromDevBuild()) {
      val files = toolbox.listDirectoryEntries()
      val buildTxt = toolbox.resolve("build.txt")
      val buildTxtContent = buildTxt.readText()
      val version = BuildNumber.fromString(buildTxtContent) ?: error("Invalid version: $buildTxtContent")

      // Exactly two entries means build.txt plus one bundled distribution, and that one is
      // returned as is. Any other count, such as build.txt alone, falls through to a download.
      if (files.size == 2) {
        val dist = files.filterNot { it == buildTxt }.single()
        return dist to version
      }
      if (!allowDownload) {
        LOG.debug("Toolbox discovery is not allowed to download its distribution")
        return null to version
      }

      // The download name comes from the same version string, so the fetched distribution matches
      // build.txt.
      val fileName = StationDependenciesDownloader.getDownloadFileName(version.toString())

      val description = DownloadableFileService.getInstance().createFileDescription(StationDependenciesDownloader.getDownloadLink(fileName), fileName)
      val tmpDir = Files.createTempDirectory(fileName)
      val downloader = DownloadableFileService.getInstance().createDownloader(listOf(description), fileName)
      // A null or empty result counts as a failed download. On success only the first downloaded
      // file is returned.
      val files1 = downloader.downloadFilesWithProgress(tmpDir.toAbsolutePath().toString(), null, null)

      if (files1 != null && files1.isNotEmpty()) {
        return (files1.first().toNioPath() to version)
      } else {
        LOG.warn("Failed to download toolbox installer")
        return null to version
      }
    } else {
      // In dev mode the version and the distribution both come from the build-dependency tooling
      // under the community home path, not from the plugin folder.
      val communityRoot = BuildDependenciesCommunityRoot(Path.of(PathManager.getCommunityHomePath()))
      val versionString = StationDependenciesDownloader.getToolboxBuildNumber(communityRoot)
      val version = BuildNumber.fromString(versionString) ?: error("Invalid version: $versionString")
      if (!allowDownload) {
        LOG.debug("Toolbox discovery is not allowed to download its distribution (dev mode)")
        return null to version
      }
      val downloaded = StationDependenciesDownloader.downloadToolbox(communityRoot)
      return downloaded.source to version
    }
  }

  /**
   * Throws IllegalStateException when the station plugin is not enabled or has no path. The
   * returned toolbox folder is expected to hold build.txt.
   */
  private fun discoverToolboxInstallerPath(): Path {
    val pathToCurrentPlugin = PluginManager.getInstance().findEnabledPlugin(PluginId.getId("com.jetbrains.station"))
                              ?: error("Can't find enabled station plugin")
    val pluginPath = pathToCurrentPlugin.pluginPath
                     ?: error("Station plugin path must not be null")

    return pluginPath.resolve("toolbox")
  }

  /**
   * Starts the daemon without waiting and returns its handle. Returns null when no executable is
   * found or when starting it throws.
   */
  fun launchDaemonSafe(vararg args: String): ProcessHandle? {
    val launchToolboxCommand = createLaunchToolboxCommand(true, *args)
    if (launchToolboxCommand != null) {
      val builder = launchToolboxCommand.toProcessBuilder()
      // Output is discarded because nothing reads these streams, and an unread pipe could fill up
      // and stall the child.
      builder.redirectOutput(ProcessBuilder.Redirect.DISCARD)
      builder.redirectError(ProcessBuilder.Redirect.DISCARD)
      return try {
        builder.start().toHandle()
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
   * Runs the launch command synchronously and logs its exit code and stderr. Does nothing when no
   * executable is resolved, and a throwing launch is only logged.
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
      // An installation attempt is recorded only for a clean run, meaning exit code 0 with empty
      // stderr.
      if (output.exitCode == 0 && output.stderr.isEmpty()) {
        ToolboxStatusService.getInstance().rememberAboutInstallationAttempt()
      }
      LOG.warn("Output of the toolbox command: exit code ${output.exitCode}, stderr: ${output.stderr}")
    }
  }

  internal suspend fun findOrInstallToolboxSafe(isFullApp: Boolean) {
    // A caller that finds the status already Installing returns at once, so a second concurrent
    // request adds no extra work.
    if (ToolboxStatusService.getInstance().toolboxStatus.value == ToolboxStatus.Installing) {
      LOG.debug("Toolbox is already being installed. Skipping another attempt")
      return
    }
    ToolboxStatusService.getInstance().toolboxStatus.value = ToolboxStatus.Installing

    try {
      // The work runs on the IO dispatcher because it blocks on downloads and child processes.
      withContext(Dispatchers.IO, ToolboxDiscoveryFindOrInstallToolboxSafeClosure2(isFullApp))
    } catch (e: IllegalStateException) {
      LOG.debug("Toolbox installation failed with internal error", e)
    } catch (e: IOException) {
      LOG.debug("Toolbox installation failed, IO", e)
    }
    finally {
      // Runs on success, on caught failures and on uncaught exceptions, so the status never stays
      // stuck at Installing.
      ToolboxStatusService.getInstance().updateToolboxStatusSafe()
    }
  }

  /**
   * Installs when no build is present and updates only when the installed build is strictly older
   * than the distribution. For example, an installed build equal to distVersion just logs and
   * returns.
   */
  internal suspend fun installOrUpdate(isFullApp: Boolean) {
    val (dist, distVersion) = findOrDownloadFreshToolboxInstaller(true)
    val installedBuild = getInstalledBuild()

    when {
      // LOG.debug returns Unit, so this logs and leaves the function in one step.
      dist == null -> return LOG.debug("Toolbox installer distribution was not found. Abort process")
      installedBuild != null -> {
        if (installedBuild < distVersion) {
          LOG.debug("Found toolbox v$installedBuild, will update to v$distVersion from $dist")
          installToolbox(dist, isFullApp)
          LOG.debug("Toolbox update completed")
        } else {
          LOG.debug("Toolbox v$installedBuild is already installed")
        }
      }
      else -> {
        LOG.debug("No Toolbox installation found, will install v$distVersion from $dist")
        installToolbox(dist, isFullApp)
        LOG.debug("Toolbox installation completed")
      }
    }
  }

  suspend fun installToolbox(dist: Path, isFullApp: Boolean) {
    // Running toolbox instances are stopped first. If any survives, the method throws before
    // anything is extracted.
    if (!killAllToolboxProcesses()) error("Failed to kill alive toolbox process")
    val preTarget = Files.createTempDirectory("jbapp")

    try {
      extractDistTo(dist, preTarget)
      // The full app and the daemon differ only in the binary name and the --install-type value
      // passed to it.
      val (executableName, installType) = if (isFullApp) ("jetbrains-toolbox" to "APP") else ("jetbrainsd" to "DAEMON")

      val s = when (OS.CURRENT) {
        OS.Windows -> "$executableName.exe"
        OS.Linux -> executableName
        OS.macOS -> TODO("somewhere in Helpers")
        else -> error("Not supported: ${OS.CURRENT}")
      }

      val executable = preTarget.resolve(s)
      val gcl = GeneralCommandLine(executable.toAbsolutePath().toString(), "--install", "--install-type=$installType")
      val selfInstallProcess = gcl.toProcessBuilder().start()
      // A run longer than 10 minutes is force-destroyed, and one of the two require checks then
      // fails the install with IllegalArgumentException.
      if (!selfInstallProcess.waitFor(10L, TimeUnit.MINUTES)) selfInstallProcess.destroyForcibly()
      require(!selfInstallProcess.isAlive)
      require(selfInstallProcess.exitValue() == 0) {
        "Failed to install $dist: ${selfInstallProcess.errorStream.bufferedReader().readText()}"
      }
      LOG.debug("${gcl.preparedCommandLine} returned 0 in time")
    }
    finally {
      // Runs even after a failed install, so the temp tree is deleted or the image detached. An
      // exception thrown here replaces any exception from the try block.
      cleanupExtractedDist(dist, preTarget)
    }
  }

  /**
   * On Windows the distribution is run with self-extract into target, with a 60-second limit. On
   * macOS it is mounted read-only at target with hdiutil, hidden from the Finder and without
   * auto-open or fsck. Failures surface as IllegalArgumentException carrying the child's stderr.
   */
  internal suspend fun extractDistTo(dist: Path, target: Path) {
    LOG.debug("Installing Toolbox from $dist")

    when (OS.CURRENT) {
      OS.Windows -> {
        val gcl = GeneralCommandLine(dist.toString(), "self-extract", target.toAbsolutePath().toString())

        val installerProcess = gcl.toProcessBuilder().start()
        if (!installerProcess.waitFor(60L, TimeUnit.SECONDS)) installerProcess.destroyForcibly()
        require(!installerProcess.isAlive)
        require(installerProcess.exitValue() == 0) {
          "Failed to install $dist: ${installerProcess.errorStream.bufferedReader().readText()}"
        }
        LOG.debug("${gcl.preparedCommandLine} returned 0 in time")
      }
      OS.Linux -> TODO("untar")
      OS.macOS -> {
        LOG.debug("Mounting $dist as $target")
        val gcl = GeneralCommandLine("hdiutil", "attach", "-readonly", "-noautoopen", "-noautofsck", "-nobrowse", "-mountpoint", target.toAbsolutePath().toString(), dist.toAbsolutePath().toString())
        val process = gcl.toProcessBuilder().start()
        if (!process.waitFor(60L, TimeUnit.SECONDS)) process.destroyForcibly()
        require(!process.isAlive)
        require(process.exitValue() == 0) {
          "Failed to mount $dist: ${process.errorStream.bufferedReader().readText()}"
        }
        LOG.debug("Mounted $dist as $target")
      }
      else -> error("Not supported: ${OS.CURRENT}")
    }
  }

  @OptIn(ExperimentalPathApi::class)
  private fun cleanupExtractedDist(dist: Path, target: Path) {
    when (OS.CURRENT) {
      OS.Windows, OS.Linux -> target.deleteRecursively()
      OS.macOS -> {
        LOG.debug("Un-mounting $dist")
        val gcl = GeneralCommandLine("hdiutil", "detach", "-force", target.toAbsolutePath().toString())
        val process = gcl.toProcessBuilder().start()
        if (!process.waitFor(60L, TimeUnit.SECONDS)) process.destroyForcibly()
        require(!process.isAlive)
        require(process.exitValue() == 0) {
          "Failed to un-mount $dist: ${process.errorStream.bufferedReader().readText()}"
        }
        LOG.debug("Un-mounted $dist")
      }
      else -> error("Not supported: ${OS.CURRENT}")
    }
  }

  /**
   * Matching is by executable name suffix, so processes named jetbrainsd are not included.
   */
  fun listRunningToolboxProcesses(): List<ProcessInfo> = OSProcessUtil.getProcessList().filter {
    it.executableDisplayName.endsWith("jetbrains-toolbox")
  }

  /**
   * Returns true only when every matched process is gone. Any throwable, including the 5000 ms
   * timeout, yields false.
   */
  private suspend fun killAllToolboxProcesses(): Boolean {
    return try {
      val list = listRunningToolboxProcesses()
      list.forEach { process ->
        val handle = ProcessHandle.of(process.pid).getOrNull()
        if (handle == null) {
          LOG.debug("Failed to get handle for $process, it has already ended")
          return@forEach
        }

        LOG.debug("Terminating process $process")
        try {
          // Graceful termination is tried first. Only when the platform reports it unsupported is
          // the process killed outright.
          OSProcessUtil.terminateProcessGracefully(process.pid)
          LOG.debug("Process $process was gracefully terminated")
        }
        catch (_: UnsupportedOperationException) {
          LOG.debug("Failed to gracefully terminate process $process, killing it")
          OSProcessUtil.killProcess(process.pid)
        }
        withTimeout(5000L, ToolboxDiscoveryKillAllToolboxProcessesClosure3(handle))
        // Throws IllegalArgumentException if the process is still alive after the wait.
        require(!handle.isAlive) { "Failed to kill process $process" }
        LOG.debug("Process $process was terminated")
      }

      true
    } catch (e: Throwable) {
      // A cancelled caller goes on being cancelled; a timeout or another failure is a failed kill.
      coroutineContext.ensureActive()
      LOG.warn("Failed to kill all toolbox processes", e)
      false
    }
  }

  /**
   * Returns null when the bin directory is missing. When it exists without build.txt, the result
   * is 2.6.0.34345. Otherwise it returns the parsed contents, which must be strictly greater than
   * that value; a build.txt holding exactly 2.6.0.34345 fails the require check.
   */
  internal fun getInstalledBuild(): BuildNumber? {
    val binDir = discoverToolboxBinaryDir()
    if (Files.isDirectory(binDir)) {
      LOG.debug("Toolbox installation detected at $binDir")

      val lastVersionWithNoBuildNumber = BuildNumber.fromString("2.6.0.34345")!!
      
      val buildTxt = binDir.resolve("build.txt")
      if (!Files.isRegularFile(buildTxt)) {
        LOG.debug("$buildTxt file not found, assuming $lastVersionWithNoBuildNumber or earlier")
        return lastVersionWithNoBuildNumber
      }

      val buildTxtContents = buildTxt.readText()
      val buildNumber = BuildNumber.fromString(buildTxtContents) ?: error("Invalid build number: $buildTxtContents")
      require(buildNumber > lastVersionWithNoBuildNumber) { "$buildTxt contains $buildNumber, but it can only be present after $lastVersionWithNoBuildNumber" }
      return buildNumber
    } else {
      LOG.debug("$binDir directory not found, assuming no Toolbox installation")
      return null
    }
  }

  /**
   * On Windows this is LocalAppData\JetBrains\Toolbox\bin, with home\AppData\Local used when the
   * known folder cannot be converted to a path. Linux uses ~/.local/share/JetBrains/Toolbox/bin,
   * and macOS uses the app bundle's Contents folder. An unconvertible user home fails on the !!
   * assertion.
   */
  private fun discoverToolboxBinaryDir(): Path {
    val userHome = SystemProperties.getUserHome()
    val userHome1 = userHome.toNioPathOrNull()!!
    return when (OS.CURRENT) {
      OS.Windows -> {
        val localAppData = Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_LocalAppData).toNioPathOrNull() ?: userHome1.resolve("AppData").resolve("Local")
        localAppData.resolve("JetBrains").resolve("Toolbox").resolve("bin")
      }

      OS.Linux -> userHome1.resolve(Path.of(".local/share/JetBrains/Toolbox/bin"))
      OS.macOS -> discoverToolboxAppOnMacOS().resolve("Contents")

      else -> error("Not supported: ${OS.CURRENT}")
    }
  }

  /**
   * On macOS only the full app is resolved, as the .app bundle path, and the daemon yields null.
   */
  private fun discoverToolboxExecutablePath(forDaemon: Boolean): Path? {
    val exeName = if (forDaemon) "jetbrainsd" else "jetbrains-toolbox"
    val path = when (OS.CURRENT) {
      OS.Windows -> discoverToolboxBinaryDir().resolve("${exeName}.exe")

      OS.Linux -> discoverToolboxBinaryDir().resolve(exeName)
      OS.macOS -> {
        if (forDaemon) {
          LOG.warn("Can't launch daemon on macOS yet")
          null
        } else {
          discoverToolboxAppOnMacOS()
        }
      }
      else -> {
        LOG.debug("Toolbox executable is not available on ${OS.CURRENT}")
        null
      }
    }

    return path?.also {
      // Only a missing daemon binary triggers the fallback, and only when the registry flag is
      // set. The full-app path is then returned, and its existence is not checked.
      if (!Files.exists(it) && forDaemon && Registry.`is`("station.daemon.process.allow.default.exe.fallback")) {
        LOG.debug("Daemon binary not found, falling back to normal binary")
        return discoverToolboxExecutablePath(false)
      }
    }
  }

  /**
   * Asks Spotlight through mdfind for bundles with the Toolbox bundle identifier and takes the
   * first line. An empty, absent or unconvertible line, or an IOException, gives the /Applications
   * path.
   */
  private fun discoverToolboxAppOnMacOS(): Path {
    val fallbackPath = Path.of("/Applications/JetBrains Toolbox.app")
    try {
      val searchForInstallationDirectoryCommand = GeneralCommandLine("mdfind", "kMDItemCFBundleIdentifier=\"com.jetbrains.toolbox\"")
      val result = ExecUtil.execAndGetOutput(searchForInstallationDirectoryCommand)
      val stdoutLine = result.stdoutLines.firstOrNull()
      LOG.debug("Toolbox installation directory: $stdoutLine")
      return stdoutLine?.takeIf { it.isNotEmpty() }?.toNioPathOrNull() ?: fallbackPath
    }
    catch (exception: IOException) {
      LOG.warn("Failed to discover Toolbox app on macOS. Falling back to the default path", exception)
      return fallbackPath
    }
  }

  /**
   * Returns null when no executable path is resolved. Windows and Linux run the binary directly
   * with the arguments appended, while macOS starts the bundle through open.
   */
  private fun createLaunchToolboxCommand(forDaemon: Boolean = false, vararg args: String): GeneralCommandLine? {
    val path = discoverToolboxExecutablePath(forDaemon) ?: return null
    val exePath = path.toAbsolutePath().toString()
    return when (OS.CURRENT) {
      OS.Windows -> GeneralCommandLine(exePath, *args)
      OS.Linux -> GeneralCommandLine(exePath, *args)
      OS.macOS -> GeneralCommandLine("open", exePath, *args)
      else -> {
        LOG.debug("Toolbox is not possible to launch on ${OS.CURRENT}")
        null
      }
    }
  }
}
