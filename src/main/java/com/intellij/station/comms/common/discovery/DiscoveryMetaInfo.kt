/*
 * Binds the discovery exchange to the "/discovery" endpoint at version v1, passing
 * DiscoveryMessage serializers for both requests and responses.
 */
package com.intellij.station.comms.common.discovery

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo

object DiscoveryMetaInfo : KotlinServiceMetaInfo<DiscoveryMessage, DiscoveryMessage>(
  requestSerializer = DiscoveryMessage.serializer(),
  responseSerializer = DiscoveryMessage.serializer(),
) {
  override val endpoint: String = "/discovery"

  override val version: String = "v1"
}
