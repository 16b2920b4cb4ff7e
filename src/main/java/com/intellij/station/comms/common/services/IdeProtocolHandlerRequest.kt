/*
 * Serializable request body holding one uri string, encoded through kotlinx.serialization.
 */
package com.intellij.station.comms.common.services

import kotlinx.serialization.Serializable

@Serializable
data class IdeProtocolHandlerRequest(val uri: String)
