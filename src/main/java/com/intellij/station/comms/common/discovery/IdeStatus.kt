/*
 * Models an IDE's state as a serializable discovery message: UI thread responsiveness, open
 * projects, an optional remote-dev status, and milliseconds until the next status.
 */
package com.intellij.station.comms.common.discovery

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName fixes the serialized type name as ide-status, independent of the class name; a
 * missing remote-dev status decodes as null.
 */
@Serializable
@SerialName("ide-status")
data class IdeStatus(
    val untilNextStatusMS: Long,
    val isUiThreadResponsive: Boolean,
    val openProjects: List<Project>,
    val intellijRemoteDevStatus: IntelliJRemoteDevStatus? = null
) : DiscoveryMessage {
    @Serializable
    data class Project(
        val name: String,
        val path: String?,
    )
}
