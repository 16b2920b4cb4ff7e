package com.intellij.station.comms.common.discovery

import kotlinx.serialization.Serializable

/**
 * Messages of the discovery websocket, told apart by their serial names.
 */
@Serializable
sealed interface DiscoveryMessage
