/*
 * Request messages for IDE updates, each naming an installation path and serialized
 * polymorphically through the sealed interface.
 */
package com.intellij.station.comms.common.updates

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface IdeUpdatesRequest {
  /**
   * The SerialName values identify each request in serialized form, so renaming them breaks
   * compatibility with existing peers.
   */
  @Serializable
  @SerialName("checkForUpdates")
  data class CheckForUpdates(val installationPath: String) : IdeUpdatesRequest

  @Serializable
  @SerialName("installUpdate")
  data class InstallUpdate(val installationPath: String) : IdeUpdatesRequest
}
