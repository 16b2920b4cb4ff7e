/*
 * Checks how the toolbox integration finds, installs, launches and calls the station app, using
 * fixtures from ToolboxTestBase for the plug-in folder, the install folder, the launcher log,
 * registry keys and child processes. A sleep process renamed with exec -a to jetbrains-toolbox
 * stands for a running station app, and ToolboxDiscovery finds it by that name. The last two tests
 * use TestStation: hello sets the IDE's station connection and its advertised endpoints, and
 * TestStation.requests shows which REST call the IDE made.
 */
package com.intellij.station.core.toolbox

import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.BuildNumber
import com.intellij.station.comms.common.discovery.StationHello
import com.intellij.station.comms.common.services.ProjectPopupRequest
import com.intellij.station.comms.common.services.ProjectPopupService
import com.intellij.station.comms.common.toolinstall.ToolInstallMetaInfo
import com.intellij.station.comms.common.toolinstall.ToolInstallRequest
import com.intellij.station.core.StationBundle
import com.intellij.station.core.TestStation
import com.intellij.station.waitFor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import standin.ide.openAnotherTool
import standin.ide.performAction
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.io.path.createDirectories
import kotlin.io.path.readLines
import kotlin.io.path.readText
import kotlin.io.path.writeText

class ToolboxJobsTest : ToolboxTestBase() {
  private val build = BuildNumber.fromString("2.9.0.100")!!
  /**
   * Read on each use, so assertions see the current status.
   */
  private val status get() = ToolboxStatusService.getInstance().toolboxStatus

  /** A process named like the station app, as the launcher names the running station stand-in. */
  private fun startStation(ignoringTerm: Boolean = false): Process =
    ProcessBuilder("bash", "-c", (if (ignoringTerm) "trap '' TERM; " else "") + "exec -a jetbrains-toolbox sleep 60").start().also { station ->
    waitFor(10) { ToolboxDiscovery.listRunningToolboxProcesses().any { it.pid == station.pid() } }
  }

  @Test
  fun `status follows the installation and a project refreshes it, opening the app runs its launcher`() = runBlocking {
    makeDistribution(plugin.resolve("toolbox"))
    ToolboxStatusService.getInstance().updateToolboxStatusSafe()
    // A distribution in the plug-in with nothing installed still gives NotInstalled.
    assertEquals(ToolboxStatus.NotInstalled, status.value)

    install("2.9.0.100")
    val station = startStation()
    try {
      ProjectManager.getInstance().openProject(dir.resolve("project").createDirectories())
      assertEquals(ToolboxStatus.Installed(build, isUpToDate = true, isRunning = true),
                   withTimeout(10_000) { status.first { it is ToolboxStatus.Installed } })
    }
    finally {
      station.destroy()
    }

    ToolboxDiscovery.openToolbox("--onboarding-finished")
    // The launcher logs the arguments it was started with.
    assertTrue(launcherLog.readText().contains("jetbrains-toolbox: starting the station with: --onboarding-finished"))
  }

  @Test
  fun `install actions install from the distribution or the download link, ending the running app, else fail`() {
    registry("station.toolbox.bundle.installation", "true")
    val dist = makeDistribution(plugin.resolve("toolbox"))
    assumeNoOtherStationRuns()
    // a running app that does not end when asked: the install fails, and installs nothing
    val stubborn = startStation(ignoringTerm = true)
    try {
      val failure = assertThrows<IllegalStateException> { performAction("Station.InstallToolbox") }
      assertEquals("Failed to kill alive toolbox process", failure.message)
      assertFalse(Files.exists(installed))
    }
    finally {
      stubborn.destroyForcibly().waitFor()
    }
    val station = startStation()
    assumeNoOtherStationRuns(setOf(station.pid()))

    performAction("Station.InstallToolbox")
    // A successful install ends the running app, so the status afterwards shows isRunning = false.
    assertFalse(station.isAlive)
    assertTrue(Files.isExecutable(installed.resolve("jetbrains-toolbox")) && Files.isExecutable(installed.resolve("jetbrainsd")))
    runBlocking { ToolboxStatusService.getInstance().updateToolboxStatusSafe() }
    assertEquals(ToolboxStatus.Installed(build, isUpToDate = true, isRunning = false), status.value)

    // no distribution in the plug-in, only its build.txt: the download link, here to update an older daemon
    val download = dir.resolve("download").createDirectories()
    // Moving the distribution out of the plug-in leaves only build.txt, so the action must fetch
    // from station.download.url.
    Files.move(dist, download.resolve(dist.fileName))
    System.setProperty("station.download.url", download.toUri().toString())
    installed.resolve("build.txt").writeText("2.8.0.1")
    performAction("Station.InstallToolboxDaemon")
    assertEquals("2.9.0.100", installed.resolve("build.txt").readText().trim())
    assertTrue(launcherLog.readLines().last().contains("installed DAEMON build 2.9.0.100"))

    // An empty folder as download source makes the install fail with the bundle's "distribution
    // not found" message.
    System.setProperty("station.download.url", dir.resolve("empty").toUri().toString())
    val failure = assertThrows<IOException> { performAction("Station.InstallToolbox") }
    assertEquals(StationBundle.message("action.InstallOrUpdateToolboxActionWrapper.error.distribution.not.found"), failure.message)
  }

  @Test
  fun `daemon launcher waits while the station's main process lives, then starts the daemon and restarts it`() {
    plugin.resolve("toolbox").createDirectories().resolve("build.txt").writeText("2.9.0.100")
    install("2.9.0.100")
    // A plain process whose pid is sent as the station's pid, standing for the station's main
    // process.
    val main = ProcessBuilder("sleep", "60").start()
    val started = "jetbrainsd: started for IDE ${ProcessHandle.current().pid()}"
    try {
      TestStation.hello(StationHello("v1", "2.9.0.100", emptyList(), main.pid()))
      registry("station.daemon.process.launch", "true")
      // 5.5 s outlasts the 1 to 5 s launch delay, so an absent daemon here means the launcher is
      // waiting on the live main process.
      Thread.sleep(5500) // a launch comes 1 to 5 s after the worker starts
      assertEquals(emptyList<ProcessHandle>(), children("jetbrainsd"))

      main.destroy()
      // Each pass waits for the nth "started" line, checks the single daemon's command line, then
      // kills it, and the second pass proves the launcher starts it again.
      for (launch in 1..2) {
        waitFor(10) { Files.exists(launcherLog) && launcherLog.readLines().count { it.endsWith(started) } == launch }
        val daemon = children("jetbrainsd").single()
        assertTrue(daemon.info().commandLine().get().endsWith("jetbrainsd --daemon-for-ide ${ProcessHandle.current().pid()}"))
        daemon.destroy()
        daemon.onExit().get(5, TimeUnit.SECONDS)
      }
    }
    finally {
      // Cleanup switches the launch key off and kills leftover daemons, so later tests start with
      // no daemon.
      main.destroy()
      registry("station.daemon.process.launch", "false")
      children("jetbrainsd").forEach { it.destroy() }
    }
  }

  @Test
  fun `the project popup action asks the station for its popup`() {
    TestStation.requests.clear()
    // The station advertises the popup endpoint, which the action needs, along with the
    // experimental key.
    TestStation.hello(StationHello("v1", "2.9.0.100", listOf(ProjectPopupService.endpoint)))
    registry("station.experimental.features", "true")
    performAction("Station.ToolboxProjectPopup")
    // poll returns null after 10 s, so a request that never arrives fails the comparison.
    assertEquals(ProjectPopupRequest(0, 0, 0), TestStation.requests.poll(10, TimeUnit.SECONDS))
  }

  @Test
  fun `another tool is opened through the station`() {
    TestStation.requests.clear()
    TestStation.hello(StationHello("v1", "2.9.0.100", listOf(ToolInstallMetaInfo.endpoint)))
    openAnotherTool("PY", dir.toString())
    // The tool code and folder reach the station unchanged in a ToolInstallRequest.
    assertEquals(ToolInstallRequest("PY", dir.toString()), TestStation.requests.poll(10, TimeUnit.SECONDS))
  }
}
