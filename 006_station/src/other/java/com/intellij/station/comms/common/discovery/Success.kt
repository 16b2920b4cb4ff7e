/*
 * A stateless singleton DiscoveryMessage with no payload fields, serializable in the same way as
 * Init.
 */
package com.intellij.station.comms.common.discovery

import kotlinx.serialization.Serializable

@Serializable
data object Success : DiscoveryMessage
