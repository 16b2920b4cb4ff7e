// Stand-in for the IDE host's process helpers: runs and captures processes, and lists this
// machine's processes with their program names (for a script, the script's name).
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class ProcessOutput(val stdout: String, val stderr: String, val exitCode: Int, val isTimeout: Boolean) {
  val stdoutLines: List<String> get() = stdout.lines().filter { it.isNotEmpty() }
}

class CapturingProcessHandler(private val commandLine: GeneralCommandLine) {
  fun runProcess(timeoutInMilliseconds: Int, destroyOnTimeout: Boolean): ProcessOutput {
    val process = commandLine.toProcessBuilder().start()
    val stdout = StringBuffer()
    val stderr = StringBuffer()
    val readers = listOf(
      thread { process.inputStream.bufferedReader().forEachLine { stdout.appendLine(it) } },
      thread { process.errorStream.bufferedReader().forEachLine { stderr.appendLine(it) } },
    )
    if (!process.waitFor(timeoutInMilliseconds.toLong(), TimeUnit.MILLISECONDS)) {
      if (destroyOnTimeout) process.destroy()
      return ProcessOutput(stdout.toString(), stderr.toString(), -1, true)
    }
    // Each reader gets at most a second after exit, so output can be cut short; IntelliJ's handler
    // waits until all output is read.
    readers.forEach { it.join(1000) }
    return ProcessOutput(stdout.toString(), stderr.toString(), process.exitValue(), false)
  }
}

class ProcessInfo(val pid: Long, val executableDisplayName: String) {
  override fun toString(): String = "$executableDisplayName($pid)"
}

object OSProcessUtil {
  private val interpreters = setOf("sh", "bash", "dash", "zsh", "env", "python3", "perl")

  @JvmStatic
  fun getProcessList(): Array<ProcessInfo> = ProcessHandle.allProcesses().toList().mapNotNull { handle ->
    val command = commandOf(handle) ?: return@mapNotNull null
    ProcessInfo(handle.pid(), command)
  }.toTypedArray()

  /** The program's file name; for an interpreter running a script, the script's file name. */
  private fun commandOf(handle: ProcessHandle): String? {
    val arguments = try {
      Files.readAllBytes(Path.of("/proc/${handle.pid()}/cmdline")).toString(Charsets.UTF_8).split('\u0000').filter { it.isNotEmpty() }
    }
    catch (_: Exception) {
      listOfNotNull(handle.info().command().orElse(null))
    }
    val program = arguments.firstOrNull()?.substringAfterLast('/') ?: return null
    if (program in interpreters) arguments.drop(1).firstOrNull { !it.startsWith("-") }?.let { return it.substringAfterLast('/') }
    return program
  }

  @JvmStatic
  fun terminateProcessGracefully(pid: Long) {
    ProcessHandle.of(pid).ifPresent { it.destroy() }
  }

  @JvmStatic
  fun killProcess(pid: Long) {
    ProcessHandle.of(pid).ifPresent { it.destroyForcibly() }
  }
}
