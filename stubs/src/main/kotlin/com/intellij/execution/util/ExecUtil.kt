// Stand-in for the IDE host's run-and-wait helper.
package com.intellij.execution.util

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.process.ProcessOutput

object ExecUtil {
  /**
   * Kills the process after 60 seconds; IntelliJ's one-argument form waits with no limit.
   */
  @JvmStatic
  fun execAndGetOutput(commandLine: GeneralCommandLine): ProcessOutput = CapturingProcessHandler(commandLine).runProcess(60_000, true)
}
