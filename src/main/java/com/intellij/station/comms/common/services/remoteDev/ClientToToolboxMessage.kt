/*
 * Serializable sealed message types, each encoded under its SerialName tag, so the tags rather
 * than the Kotlin class names decide the wire format.
 */
package com.intellij.station.comms.common.services.remoteDev

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface ClientToToolboxMessage {
  @Serializable
  @SerialName("connect")
  data class ConnectionRequest(
    val pluginId: String,
    val environmentId: String,
    val targetIde: String
  ) : ClientToToolboxMessage

  @Serializable
  @SerialName("problemSolveAction")
  data class ProblemFixExecute(val uid: Long, val action: Int) : ClientToToolboxMessage

  /**
   * Has no fields, so its encoded form carries only the "linkRefresh" tag.
   */
  @Serializable
  @SerialName("linkRefresh")
  data object LinkRefreshRequest : ClientToToolboxMessage
}
