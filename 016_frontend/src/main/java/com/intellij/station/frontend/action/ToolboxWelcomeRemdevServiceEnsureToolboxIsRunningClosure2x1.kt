package com.intellij.station.frontend.action

internal class ToolboxWelcomeRemdevServiceEnsureToolboxIsRunningClosure2x1 {
  /**
   * Discards the value so callers can wait on completion alone.
   */
  suspend operator fun invoke(value: Any?) = Unit
}
