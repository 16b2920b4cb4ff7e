/*
 * Describes IDE update states as a sealed serializable hierarchy; each variant's SerialName is the
 * discriminator value that picks its subtype on decoding.
 */
package com.intellij.station.comms.common.updates

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface IdeUpdatesResponse {
  @Serializable
  @SerialName("updateInfo")
  data class UpdateAvailable(val updateInfo: UpdateInfo) : IdeUpdatesResponse

  /**
   * Holds no data, so it encodes as its discriminator alone, as UpdateFailed does.
   */
  @Serializable
  @SerialName("noUpdates")
  object NoUpdates : IdeUpdatesResponse

  @Serializable
  @SerialName("updateDownloading")
  data class UpdateDownloading(val updateInfo: UpdateInfo) : IdeUpdatesResponse

  @Serializable
  @SerialName("updateReadyToInstall")
  data class UpdateReadyToInstall(val updateInfo: UpdateInfo) : IdeUpdatesResponse

  @Serializable
  @SerialName("updateFailed")
  object UpdateFailed : IdeUpdatesResponse

  /**
   * Empty, so extension members can be declared on IdeUpdatesResponse.Companion.
   */
  companion object;
}
