/*
 * Serializable reply to an exit request, holding one flag: immediate.
 */
package com.intellij.station.comms.common.services

import kotlinx.serialization.Serializable

@Serializable
data class IdeExitResponse(val immediate: Boolean)
