package com.intellij.station.comms.common.discovery

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized polymorphically, "station-hello" identifies this message type; pid has a default, so
 * input may omit it and it decodes as null.
 */
@Serializable
@SerialName("station-hello")
data class StationHello(
  val helloVersion: String,
  val version: String,
  val knownEndpoints: List<String>,
  val pid: Long? = null,
) : DiscoveryMessage
