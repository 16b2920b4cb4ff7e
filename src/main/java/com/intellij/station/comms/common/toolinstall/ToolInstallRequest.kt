/*
 * Serializable request carrying a product code and an optional, nullable path to open.
 */
package com.intellij.station.comms.common.toolinstall

import kotlinx.serialization.Serializable

@Serializable
data class ToolInstallRequest(
  val productCode: String,
  val pathToOpen: String?,
)
