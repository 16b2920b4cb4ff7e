/*
 * Serializable application modes; UNKNOWN is the fallback when no mode is given.
 */
package com.intellij.station.comms.common.discovery

import kotlinx.serialization.Serializable

@Serializable
enum class IntelliJAppMode {
  MONOLITH,
  FRONTEND,
  BACKEND,
  UNKNOWN,
}
