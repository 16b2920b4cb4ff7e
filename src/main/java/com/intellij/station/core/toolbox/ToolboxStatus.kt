package com.intellij.station.core.toolbox

import com.intellij.openapi.util.BuildNumber

/**
 * What is known of the station app on this machine.
 */
sealed interface ToolboxStatus {
  /**
   * Initial value of the status flow. It stays until a discovery run publishes a result.
   */
  object NotYetComputed : ToolboxStatus
  object NotInstalled : ToolboxStatus
  object Unsupported : ToolboxStatus
  data class Installed(val build: BuildNumber, val isUpToDate: Boolean, val isRunning: Boolean) : ToolboxStatus
}
