/*
 * Serializable reply pairing an integer exit code with a nullable message text.
 */
package com.intellij.station.comms.common.services

import kotlinx.serialization.Serializable

@Serializable
data class IdeProtocolHandlerResponse(val exitCode: Int, val message: String?)
