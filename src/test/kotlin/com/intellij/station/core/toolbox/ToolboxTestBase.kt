package com.intellij.station.core.toolbox

import com.intellij.openapi.util.registry.Registry
import com.intellij.station.core.TestStation
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText

/**
 * Runs each test with its own user home and plug-in folder (system properties, restored after) and
 * with registry values set through [registry] restored after.
 */
abstract class ToolboxTestBase {
  /**
   * JUnit gives every test a new empty folder, so home, plugin and bin never carry over.
   */
  @TempDir
  lateinit var dir: Path

  val home: Path get() = dir.resolve("home")
  val plugin: Path get() = dir.resolve("plugin")
  /**
   * Under home because user.home points there during each test.
   */
  val installed: Path get() = home.resolve(".local/share/JetBrains/Toolbox/bin")
  val launcherLog: Path get() = home.resolve(".local/share/JetBrains/Toolbox/logs/launcher.log")

  /**
   * Each test changes these properties, and restore() puts them back.
   */
  private val properties = listOf("user.home", "idea.plugin.path", "station.download.url")
  private val savedProperties = HashMap<String, String?>()
  private val savedRegistry = HashMap<String, String>()

  @BeforeEach
  fun setUpHome() {
    TestStation.start()
    // Saved before they are overwritten; a null is kept so restore() clears the property.
    properties.forEach { savedProperties[it] = System.getProperty(it) }
    System.setProperty("user.home", home.toString())
    System.setProperty("idea.plugin.path", plugin.toString())
    // No download URL unless a test sets one, so a leftover from a previous test cannot serve a
    // distribution.
    System.clearProperty("station.download.url")
  }

  @AfterEach
  fun restore() {
    // Removes the hello so the next test starts with no station announced.
    TestStation.hello(null)
    savedRegistry.forEach { (key, value) -> Registry.get(key).setValue(value) }
    savedProperties.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
  }

  fun registry(key: String, value: String) {
    // putIfAbsent keeps the first saved value, so a key set twice in a test is still restored to
    // its value before the test.
    savedRegistry.putIfAbsent(key, Registry.stringValue(key))
    Registry.get(key).setValue(value)
  }

  /** Makes the station stand-in's distribution with the project's command, stubs/station/make-dist.sh. */
  fun makeDistribution(folder: Path): Path {
    // a build folder whose classpath finds no station, so that no test starts a real one
    val build = dir.resolve("build").createDirectories()
    build.resolve("classpath.txt").writeText(dir.resolve("none").toString())
    val process = ProcessBuilder("stubs/station/make-dist.sh", folder.toString(), build.toString()).inheritIO().start()
    // A nonzero exit fails the test here rather than later on a missing tarball.
    check(process.waitFor() == 0) { "make-dist.sh failed" }
    return folder.resolve("station-${folder.resolve("build.txt").readText().trim()}.tar.gz")
  }

  /** Puts the station's bin folder in place as if installed, with the given build.txt (none: null). */
  fun install(build: String?) {
    installed.createDirectories()
    for (script in listOf("jetbrains-toolbox", "jetbrainsd")) {
      // COPY_ATTRIBUTES keeps the POSIX permissions, so the stub scripts stay executable.
      Files.copy(Path.of("stubs/station/bin", script), installed.resolve(script), StandardCopyOption.COPY_ATTRIBUTES)
    }
    // Points the installed scripts at a path that does not exist, as makeDistribution does for the
    // build.
    Files.writeString(installed.resolve("classpath.txt"), dir.resolve("none").toString())
    // null leaves build.txt out, which is the case of an old installation.
    if (build != null) installed.resolve("build.txt").writeText(build)
  }

  /** Install tests end every station app process of this machine: they run only when none but ours run. */
  fun assumeNoOtherStationRuns(ours: Set<Long> = emptySet()) {
    // An assumption, so a foreign station app skips the test instead of failing it or being ended.
    assumeTrue(ToolboxDiscovery.listRunningToolboxProcesses().all { it.pid in ours }, "a station app runs on this machine")
  }

  /**
   * descendants() also finds grandchildren, such as processes started by a launcher script; an
   * unknown command line counts as "".
   */
  fun children(name: String): List<ProcessHandle> =
    ProcessHandle.current().descendants().filter { it.info().commandLine().orElse("").contains(name) }.toList()
}
