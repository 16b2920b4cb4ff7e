/*
 * Implements BinaryServiceMetaInfo with a fixed service name and version.
 */
package com.intellij.station.comms.common.services.implementation

import com.intellij.station.comms.common.services.BinaryServiceMetaInfo

class TestBinaryStationServiceMetaInfo : BinaryServiceMetaInfo {
  /**
   * Both getters return constant literals, so no state is stored.
   */
  override val name: String
    get() = "/binary-station-service"
  override val version: String
    get() = "v0.1"
}
