/*
 * A discovery message tagged "ide-hello" when serialized, carrying IDE identity, process id,
 * station socket address and known endpoints; tool information defaults to null.
 */
package com.intellij.station.comms.common.discovery

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ide-hello")
data class IdeHello(
  val helloVersion: String,
  val ideId: String,
  val productCode: String,
  val version: String,
  val pid: Long,
  val stationSocketAddress: String,
  val knownEndpoints: List<String>,
  val intelliJToolInformation: IntellijToolInformation? = null
) : DiscoveryMessage
