/*
 * Serializable popup request carrying integer X and Y positions and a display number.
 */
package com.intellij.station.comms.common.services

import kotlinx.serialization.Serializable

@Serializable
data class ProjectPopupRequest(val positionX: Int, val positionY: Int, val display: Int)
