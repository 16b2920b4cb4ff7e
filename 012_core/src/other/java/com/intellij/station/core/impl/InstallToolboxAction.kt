/*
 * Installs or updates a local Toolbox application from an artifact that is either bundled in the
 * plugin directory or, when running from sources or a dev server, downloaded on demand. The action
 * runs installOrUpdate under a blocking modal progress. That method resolves the artifact and its
 * build number and compares it with getInstalledBuild. It calls installToolbox only when nothing
 * is installed or the installed build is older. installToolbox first stops running Toolbox
 * processes, then runs a headless installer on Windows or copies the app bundle out of a mounted
 * disk image on macOS; every other OS throws.
 */
package com.intellij.station.core.impl

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.OSProcessUtil
import com.intellij.ide.plugins.PluginManager
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.idea.AppMode
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.BuildNumber
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.io.toNioPathOrNull
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.commercial.dependencies.StationDependenciesDownloader
import com.intellij.platform.ide.progress.ModalTaskOwner
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.util.SystemProperties
import com.intellij.util.system.OS
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.absolutePathString
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.jvm.optionals.getOrNull
import kotlin.text.Charsets
import org.jetbrains.intellij.build.dependencies.BuildDependenciesCommunityRoot
import org.jetbrains.intellij.build.dependencies.JdkDownloader

/**
 * Being DumbAware keeps the action usable during indexing; update runs on a background thread
 * because getActionUpdateThread returns BGT.
 */
private class InstallToolboxAction : AnAction(), DumbAware {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // The action is both hidden and disabled unless this registry flag is on.
    e.presentation.isEnabledAndVisible = Registry.`is`("station.toolbox.bundle.installation")
  }

  override fun actionPerformed(e: AnActionEvent) {
    // The caller blocks behind a modal progress until the install finishes, and any require or
    // check failure inside propagates out of the action.
    runWithModalProgressBlocking(owner = ModalTaskOwner.guess(), title = "Installing") {
      installOrUpdate()
    }
  }

  private suspend fun installOrUpdate() {
    val plugin = PluginManager.getPluginByClass(this::class.java)
    require(plugin != null)
    val pluginDir = plugin.getPluginPath()
    require(pluginDir != null)
    val bundledToolbox = pluginDir.resolve("toolbox")
    // The bundled directory must hold exactly two entries, build.txt and the artifact, so single()
    // yields the artifact; extra or missing files fail the require or the single() call.
    val (bundledToolboxArtifact, bundledToolboxVersion) = if (bundledToolbox.isDirectory()) {
      val files = bundledToolbox.listDirectoryEntries()
      require(files.size == 2)

      val buildTxt = bundledToolbox.resolve("build.txt")
      val version = buildTxt.readText()
      val file = files.filterNot { it.fileName.toString() == "build.txt" }.single()
      file to checkNotNull(BuildNumber.fromString(version)) { "Invalid version: $version" }
    }
    else {
      // Downloading is allowed only outside a packaged build; a packaged plugin without a bundled
      // toolbox directory fails here.
      require(PluginManagerCore.isRunningFromSources() || AppMode.isDevServer())

      val context = BuildDependenciesCommunityRoot(Path.of(PathManager.getCommunityHomePath()))
      val os = JdkDownloader.OS.current
      val arch = JdkDownloader.Arch.current
      // The artifact is fetched for the OS and architecture of the running JVM, and its build
      // number is read from the same dependency context.
      val artifact = StationDependenciesDownloader.downloadToolbox(context, os, arch)
      val version = StationDependenciesDownloader.getToolboxBuildNumber(context)
      artifact.source to checkNotNull(BuildNumber.fromString(version)) { "Invalid version: $version" }
    }

    // A null result means no installation was found, so this runs a fresh install; an installed
    // build equal to or newer than the bundled one returns without changes, and an older one is
    // overwritten.
    val installedToolboxVersion = getInstalledBuild()
    if (installedToolboxVersion == null) {
      thisLogger().info("No Toolbox installation found, will install v$bundledToolboxVersion from $bundledToolboxArtifact")

      installToolbox(bundledToolboxArtifact)
      thisLogger().info("Toolbox installation completed")
    }
    else if (installedToolboxVersion >= bundledToolboxVersion) {
      thisLogger().info("Toolbox v$installedToolboxVersion is already installed")
      return
    }
    else {
      thisLogger().info("Found toolbox v$installedToolboxVersion, will update to v$bundledToolboxVersion from $bundledToolboxArtifact")

      installToolbox(bundledToolboxArtifact)
      thisLogger().info("Toolbox update completed")
    }
  }

  /**
   * Performs the platform-specific install; it throws on failure instead of returning a status.
   */
  private fun installToolbox(dist: Path) {
    // If any running Toolbox process cannot be stopped, installation fails rather than overwriting
    // files in use.
    if (!killAllToolboxProcesses()) error("Failed to kill alive toolbox process")

    thisLogger().info("Installing Toolbox from $dist")

    when (val os = OS.CURRENT) {
      OS.Windows -> {
        val gcl = GeneralCommandLine(dist.toString(), "/headless")
        val process = gcl.toProcessBuilder().start()
        // waitFor returns false on timeout instead of throwing; a hung installer is then destroyed,
        // and the isAlive check below turns it into a failure.
        if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly()
        // After a forced destroy the process may not yet have exited, and in that case this
        // require fails.
        require(!process.isAlive)
        // A non-zero exit code fails with the installer's stderr text in the message.
        require(process.exitValue() == 0) {
          "Failed to install $dist: ${process.errorStream.bufferedReader(Charsets.UTF_8).readText()}"
        }
        thisLogger().info("${gcl.preparedCommandLine} returner 0 in time")
      }
      OS.macOS -> {
        // the image is mounted read-only, the app bundle is copied from it and the image is always detached afterwards
        val mountPoint = Files.createTempDirectory("mount-")
        try {
          thisLogger().info("Mounting $dist as $mountPoint")

          val gcl = GeneralCommandLine(
            "hdiutil", "attach", "-readonly", "-noautoopen", "-noautofsck", "-nobrowse",
            "-mountpoint", mountPoint.absolutePathString(), dist.absolutePathString()
          )
          val process = gcl.toProcessBuilder().start()
          if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly()
          require(!process.isAlive)
          require(process.exitValue() == 0) {
            "Failed to mount $dist: ${process.errorStream.bufferedReader(Charsets.UTF_8).readText()}"
          }
          thisLogger().info("Mounted $dist as $mountPoint")
          val toolboxInApplications = Path.of("/Applications/JetBrains Toolbox.app")
          thisLogger().info("Deleting $toolboxInApplications")
          // The existing bundle is removed before copying, so files from an older version cannot
          // remain beside the new ones.
          FileUtil.deleteRecursively(toolboxInApplications)
          val fromMountedLocation = mountPoint.resolve("JetBrains Toolbox.app")
          thisLogger().info("Copying $fromMountedLocation to $toolboxInApplications")
          FileUtil.copyDir(fromMountedLocation.toFile(), toolboxInApplications.toFile())
        }
        finally {
          thisLogger().info("Un-mounting $dist")

          val gcl = GeneralCommandLine(
            "hdiutil", "detach", "-force", mountPoint.absolutePathString()
          )
          val process = gcl.toProcessBuilder().start()
          if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly()
          require(!process.isAlive)
          require(process.exitValue() == 0) {
            "Failed to un-mount $dist: ${process.errorStream.bufferedReader(Charsets.UTF_8).readText()}"
          }
          thisLogger().info("Un-mounted $dist")
        }
      }
      else -> error("Not supported: $os")
    }
  }

  /**
   * Returns true only if every matched process ended; any throwable, including the require failure
   * below, is logged and turned into false.
   */
  private fun killAllToolboxProcesses(): Boolean {
    try {
      // Processes are matched only by the suffix of their executable display name, so any
      // executable ending in this text is stopped.
      val processList = OSProcessUtil.getProcessList().filter { it.executableDisplayName.endsWith("jetbrains-toolbox") }
      processList.forEach { process ->
        val handle = ProcessHandle.of(process.pid).getOrNull()
        // Without a handle the process has already ended, so there is nothing left to stop.
        if (handle == null) {
          thisLogger().warn("Failed to get handle for $process, it has already ended")
          return@forEach
        }
        thisLogger().info("Terminating process $process")
        try {
          // A graceful termination is tried first; when the platform reports it as unsupported,
          // the process is killed outright.
          OSProcessUtil.terminateProcessGracefully(process.pid)
          thisLogger().info("Process $process was gracefully terminated")
        }
        catch (e: UnsupportedOperationException) {
          thisLogger().info("Failed to gracefully terminate process $process, killing it")
          OSProcessUtil.killProcess(process.pid)
        }

        // Waits up to 5 seconds for the process to shut down; one still alive then counts as a
        // failure and aborts the install.
        handle.onExit().completeOnTimeout(handle, 5, TimeUnit.SECONDS).join()
        require(!handle.isAlive) { "Failed to kill process $process" }

        thisLogger().info("Process $process was terminated")
      }

      return true
    }
    catch (e: Throwable) {
      thisLogger().warn("Failed to kill all toolbox processes", e)
      return false
    }
  }

  /**
   * Returns null when no install directory exists, a fixed fallback build when the directory has
   * no build.txt, and otherwise the build parsed from build.txt.
   */
  private fun getInstalledBuild(): BuildNumber? {
    val toolboxRoot = when (val os = OS.CURRENT) {
      OS.Windows -> {
        val knownFolderPath = Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_LocalAppData)
        // If the known-folder lookup gives no usable path, AppData\Local under the user home is
        // used instead.
        val localAppData = knownFolderPath.toNioPathOrNull() ?: (SystemProperties.getUserHome().toNioPathOrNull()!!.resolve("AppData").resolve("Local"))
        localAppData.resolve("JetBrains").resolve("Toolbox").resolve("bin")
      }
      OS.macOS -> {
        Path.of("/Applications/JetBrains Toolbox.app/Contents")
      }
      else -> error("Not supported: $os")
    }
    if (!toolboxRoot.isDirectory()) {
      thisLogger().info("$toolboxRoot directory not found, assuming no Toolbox installation")
      return null
    }

    thisLogger().info("Toolbox installation detected at $toolboxRoot")

    // For example, a directory without build.txt is treated as 2.6.0.34345, so any bundled build
    // above that triggers an update.
    val lastVersionWithNoBuildNumber = BuildNumber.fromString("2.6.0.34345")!!

    val buildTxt = toolboxRoot.resolve("build.txt")
    if (!buildTxt.isRegularFile()) {
      thisLogger().info("$buildTxt file not found, assuming $lastVersionWithNoBuildNumber or earlier")
      return lastVersionWithNoBuildNumber
    }

    val text = buildTxt.readText()
    // Text that does not parse as a build number throws instead of being treated as missing.
    val version = checkNotNull(BuildNumber.fromString(text)) { "Invalid build number: $text" }

    // A build.txt holding 2.6.0.34345 or lower contradicts the fallback assumption and is
    // rejected.
    require(version > lastVersionWithNoBuildNumber) {
      "$buildTxt contains $version, but it can only be present after $lastVersionWithNoBuildNumber"
    }

    return version
  }
}
