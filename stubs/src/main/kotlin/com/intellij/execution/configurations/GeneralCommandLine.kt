// Stand-in for the IDE host's command line: a program and its arguments, run with the IDE's user
// home as HOME (so that a run with -Duser.home=<folder> keeps launched programs in that folder).
package com.intellij.execution.configurations

class GeneralCommandLine(private val command: List<String>) {
  constructor(vararg command: String) : this(command.toList())

  val commandLineString: String get() = command.joinToString(" ")
  val preparedCommandLine: String get() = commandLineString

  fun toProcessBuilder(): ProcessBuilder =
    ProcessBuilder(command).also { it.environment()["HOME"] = System.getProperty("user.home") }
}
