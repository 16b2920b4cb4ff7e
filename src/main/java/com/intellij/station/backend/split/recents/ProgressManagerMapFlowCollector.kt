/*
 * Turns every emitted value into one Unit emission downstream, dropping the value.
 */
package com.intellij.station.backend.split.recents

import kotlinx.coroutines.flow.FlowCollector

class ProgressManagerMapFlowCollector<T>(private val downstream: FlowCollector<Unit>) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    downstream.emit(Unit)
  }
}
