/*
 * Serializable record of a tool's server port, notification token, install directory and mode.
 */
package com.intellij.station.comms.common.discovery

import kotlinx.serialization.Serializable

@Serializable
data class IntellijToolInformation(
  val builtInServerPort: Int,
  val toolboxNotificationToken: String,
  val installationDirectory: String,
  val appMode: IntelliJAppMode = IntelliJAppMode.UNKNOWN,
)
