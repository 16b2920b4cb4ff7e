/*
 * Holds a built-in server port, a notification token and an installation directory, all
 * serializable through kotlinx.serialization.
 */
package com.intellij.station.comms.common.discovery

import kotlinx.serialization.Serializable

@Serializable
data class IntellijToolInformation(
  val builtInServerPort: Int,
  val toolboxNotificationToken: String,
  val installationDirectory: String,
)
