/*
 * Serializable status record with a join link, whether a controller is connected, seconds since
 * its last activity, and whether background tasks run.
 */
package com.intellij.station.comms.common.discovery

import kotlinx.serialization.Serializable

@Serializable
data class IntelliJRemoteDevStatus(
  val joinLink: String,
  val isControllerConnected: Boolean,
  val secondsSinceLastControllerActivity: Long,
  val backgroundTasksRunning: Boolean
)
