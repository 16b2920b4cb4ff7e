/*
 * Closed set of three singleton outcomes for a Toolbox installation.
 */
package com.intellij.station.core.toolbox

sealed interface ToolboxInstallationResult {
  object Installed : ToolboxInstallationResult
  object Updated : ToolboxInstallationResult
  object Skipped : ToolboxInstallationResult
}
