package com.intellij.station.comms.common.discovery

import kotlinx.serialization.json.JsonBuilder

// Json builder setup for the discovery marshaller: installs the discovery serializers module.
internal object DiscoveryMessageMarshallerFormatClosure : (JsonBuilder) -> Unit {
  override fun invoke(builder: JsonBuilder) {
    builder.serializersModule = module
  }
}
