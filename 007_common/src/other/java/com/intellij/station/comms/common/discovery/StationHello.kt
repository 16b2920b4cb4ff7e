/*
 * Discovery message serialized under the "station-hello" tag, carrying two version strings and a
 * list of known endpoints.
 */
package com.intellij.station.comms.common.discovery

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("station-hello")
data class StationHello(
    val helloVersion: String,
    val version: String,
    val knownEndpoints: List<String>
) : DiscoveryMessage
