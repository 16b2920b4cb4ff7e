/*
 * Checks how ToolboxDiscovery reads the installed and bundled builds of the station app, picks or
 * downloads an installer, and installs or updates it. It also checks how often the daemon is
 * relaunched. Each test writes files under the temporary home and plug-in folders of
 * ToolboxTestBase and sets registry keys through registry(), so they are put back after the test.
 * Each test then calls ToolboxDiscovery or ToolboxStatusService directly and checks the returned
 * value or the files left behind.
 */
package com.intellij.station.core.toolbox

import com.intellij.openapi.util.BuildNumber
import com.intellij.station.comms.common.discovery.StationHello
import com.intellij.station.core.TestStation
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.io.path.createDirectories
import kotlin.io.path.name
import kotlin.io.path.readLines
import kotlin.io.path.readText
import kotlin.io.path.writeText

class ToolboxRulesTest : ToolboxTestBase() {
  /**
   * The `!!` makes a text that BuildNumber cannot parse fail the test at once, rather than turning
   * into a null that an assertion could compare.
   */
  private fun build(text: String) = BuildNumber.fromString(text)!!

  @Test
  fun `the installed build is that of build txt, an old one when it is missing, and none below that`() = runBlocking {
    // Only the plug-in's bundled build.txt exists here, so no installed build is found: the
    // bundled build never counts as installed.
    plugin.resolve("toolbox").createDirectories().resolve("build.txt").writeText("2.9.0.100")
    assertNull(ToolboxDiscovery.getInstalledBuild())
    // The bin folder exists without a build.txt, and getInstalledBuild answers with the fixed
    // build asserted on the next line.
    install(null)
    assertEquals(build("2.6.0.34345"), ToolboxDiscovery.getInstalledBuild())
    installed.resolve("build.txt").writeText("2.6.0.34345")
    // A build.txt that names that same fallback build explicitly is rejected with
    // IllegalArgumentException.
    assertThrows<IllegalArgumentException> { ToolboxDiscovery.getInstalledBuild() }
    // updateToolboxStatusSafe does not let that exception escape; it turns it into the Unsupported
    // status.
    ToolboxStatusService.getInstance().updateToolboxStatusSafe()
    assertEquals(ToolboxStatus.Unsupported, ToolboxStatusService.getInstance().toolboxStatus.value)
  }

  @Test
  fun `a bundled distribution wins over the build number override, which wins over build txt`() = runBlocking {
    // makeDistribution names the tarball after the plug-in's build.txt, which the assertions show
    // to be 2.9.0.100.
    val dist = makeDistribution(plugin.resolve("toolbox"))
    registry("station.toolbox.build.number.override", "3.0.0.1")
    assertEquals(dist to build("2.9.0.100"), ToolboxDiscovery.findOrDownloadFreshToolboxInstaller(true))

    val download = dir.resolve("download").createDirectories()
    // Moving the tarball out leaves no bundled distribution, so the override build decides which
    // file is fetched from the download URL set next.
    Files.move(dist, download.resolve("station-3.0.0.1.tar.gz"))
    System.setProperty("station.download.url", download.toUri().toString())
    val (downloaded, version) = ToolboxDiscovery.findOrDownloadFreshToolboxInstaller(true)
    assertEquals("station-3.0.0.1.tar.gz" to build("3.0.0.1"), downloaded?.name to version)
    // With false, no file comes back, but the version is still the override.
    assertEquals(null to build("3.0.0.1"), ToolboxDiscovery.findOrDownloadFreshToolboxInstaller(false))

    registry("station.toolbox.build.number.override", "")
    // An empty override falls back to the plug-in's build.txt.
    assertEquals(null to build("2.9.0.100"), ToolboxDiscovery.findOrDownloadFreshToolboxInstaller(false))
  }

  @Test
  fun `the distribution is installed when none is, updates an older build and skips the same or a newer one`() = runBlocking {
    makeDistribution(plugin.resolve("toolbox"))
    // Skips the test rather than failing it when another station app process runs.
    assumeNoOtherStationRuns()
    assertEquals(ToolboxInstallationResult.Installed, ToolboxDiscovery.installOrUpdate(isFullApp = false))
    for ((installedBuild, result) in listOf("2.8.0.1" to ToolboxInstallationResult.Updated,
                                            "2.9.0.100" to ToolboxInstallationResult.Skipped,
                                            "3.0.0.1" to ToolboxInstallationResult.Skipped)) {
      installed.resolve("build.txt").writeText(installedBuild)
      assertEquals(result, ToolboxDiscovery.installOrUpdate(isFullApp = false))
      // An update rewrites build.txt to the bundled build, and a skip must leave the written build
      // as it was.
      val expected = if (result == ToolboxInstallationResult.Updated) "2.9.0.100" else installedBuild
      assertEquals(expected, installed.resolve("build.txt").readText().trim())
    }
  }

  @Test
  fun `the daemon is launched again only up to the retry limit`() {
    plugin.resolve("toolbox").createDirectories().resolve("build.txt").writeText("2.9.0.100")
    // The installed build equals the bundled one.
    install("2.9.0.100")
    // a daemon that ends at once
    installed.resolve("jetbrainsd").writeText("#!/bin/sh\necho started >> \"\$HOME/daemon.starts\"\n")
    // The daemon script appends one line per launch to this file in the test home.
    val starts = home.resolve("daemon.starts")
    TestStation.hello(StationHello("v1", "2.9.0.100", emptyList()))
    // One retry allows two launches in all: the first one and a single relaunch, hence the two
    // lines expected below.
    registry("station.daemon.process.max.retries", "1")
    registry("station.daemon.process.launch", "true")
    try {
      val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15)
      // Polls every 100 ms for up to 15 s until the file holds two lines.
      while ((Files.exists(starts) && starts.readLines().size == 2).not() && System.nanoTime() < end) Thread.sleep(100)
      Thread.sleep(5500) // a launch would come 1 to 5 s after the last one ended
      // After waiting longer than any relaunch delay, there must still be exactly two lines, so no
      // third launch happened.
      assertEquals(2, starts.readLines().size)
    }
    finally {
      // Launching is turned off even when an assertion fails.
      registry("station.daemon.process.launch", "false")
    }
  }
}
