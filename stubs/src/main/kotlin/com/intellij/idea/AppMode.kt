// Stand-in for the IDE host's run mode: a monolith with a UI unless system properties say otherwise.
package com.intellij.idea

object AppMode {
  @JvmStatic fun isHeadless(): Boolean = System.getProperty("idea.headless", "false").toBoolean()
  @JvmStatic fun isCommandLine(): Boolean = false
  @JvmStatic fun isMonolith(): Boolean = System.getProperty("idea.monolith", "true").toBoolean()
  @JvmStatic fun isRunningFromDevBuild(): Boolean = false
}
