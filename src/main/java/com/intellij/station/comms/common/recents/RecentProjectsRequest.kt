/*
 * Models the requests about recent projects as one sealed serializable hierarchy, so a decoder
 * picks each variant by its serial name.
 */
package com.intellij.station.comms.common.recents

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface RecentProjectsRequest {
  @Serializable
  @SerialName("openProject")
  data class OpenProject(val id: String) : RecentProjectsRequest

  @Serializable
  @SerialName("cancelProjectOpening")
  data class CancelProjectOpening(val id: String) : RecentProjectsRequest

  /**
   * Encoded as "hideProject", not by class name, so changing this string changes the wire format.
   */
  @Serializable
  @SerialName("hideProject")
  data class RemoveFromRecent(val id: String) : RecentProjectsRequest

  @Serializable
  @SerialName("invokeAction")
  data class InvokeAction(val id: String, val actionId: String) : RecentProjectsRequest
}
