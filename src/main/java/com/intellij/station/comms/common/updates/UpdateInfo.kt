/*
 * Serializable update description that holds only the update's full name.
 */
package com.intellij.station.comms.common.updates

import kotlinx.serialization.Serializable

@Serializable
data class UpdateInfo(val fullName: String)
