package com.intellij.station.frontend.action

import com.intellij.station.core.discovery.DiscoveryService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration.Companion.seconds

internal class ToolboxWelcomeRemdevServiceEnsureToolboxIsRunningConnectTaskClosure(private val discoveryService: StateFlow<DiscoveryService?>) {
  @OptIn(ExperimentalCoroutinesApi::class)
  suspend operator fun invoke(scope: CoroutineScope): Any {
    return try {
      // After ten seconds without a connection the wait gives up and returns Unit instead of
      // throwing.
      withTimeout(10.seconds) {
        // waits for the first established connection of whichever discovery service is current
        discoveryService.flatMapLatest { it?.connectionState ?: flowOf(null) }
          .filterNotNull()
          .first()
      }
    }
    catch (_: TimeoutCancellationException) {
      logger.info("Could not await toolbox connection, aborting")
      Unit
    }
  }
}
