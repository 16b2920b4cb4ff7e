/*
 * Declares the IDE update request messages as a sealed serializable hierarchy, whose SerialName
 * values identify each variant when encoded polymorphically.
 */
package com.intellij.station.comms.common.updates

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface IdeUpdatesRequest {

    @Deprecated("use IdeUpdatesRequest.Install instead")
    @Serializable
    @SerialName("installUpdate")
    data class InstallUpdate(val installationPath: String) : IdeUpdatesRequest

    @Deprecated("use IdeUpdatesRequest.Check instead")
    @Serializable
    @SerialName("checkForUpdates")
    data class CheckForUpdates(val installationPath: String) : IdeUpdatesRequest

    /**
     * Unlike the deprecated variants, Check and Install carry no installation path, so each
     * serializes as little more than its type name.
     */
    @Serializable
    @SerialName("check")
    object Check : IdeUpdatesRequest

    @Serializable
    @SerialName("install")
    object Install : IdeUpdatesRequest
}
