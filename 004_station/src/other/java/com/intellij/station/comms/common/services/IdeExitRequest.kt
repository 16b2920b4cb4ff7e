/*
 * Serializable request carrying three exit flags: user-initiated, forced, and restart.
 */
package com.intellij.station.comms.common.services

import kotlinx.serialization.Serializable

@Serializable
data class IdeExitRequest(val userInitiated: Boolean, val force: Boolean, val restart: Boolean)
