/*
 * Declares a nullable connection state flow and a suspending wait for the first attempt.
 */
package com.intellij.station.core.discovery

import kotlinx.coroutines.flow.StateFlow

interface DiscoveryService {
  val connectionState: StateFlow<StationConnection?>
  suspend fun awaitFirstAttempt()
}
