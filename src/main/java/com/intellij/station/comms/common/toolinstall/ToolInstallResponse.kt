/*
 * Serializable reply to the tool-install request, carrying a single started flag.
 */
package com.intellij.station.comms.common.toolinstall

import kotlinx.serialization.Serializable

@Serializable
data class ToolInstallResponse(
  val started: Boolean,
)
