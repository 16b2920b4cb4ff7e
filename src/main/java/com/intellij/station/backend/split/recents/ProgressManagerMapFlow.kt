package com.intellij.station.backend.split.recents

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps every upstream map to a Unit signal
class ProgressManagerMapFlow(private val upstream: Flow<Map<*, *>>) : Flow<Unit> {
  /**
   * Collectors learn only that the map changed, never its contents.
   */
  override suspend fun collect(collector: FlowCollector<Unit>) {
    return upstream.collect(ProgressManagerMapFlowCollector(collector))
  }
}
