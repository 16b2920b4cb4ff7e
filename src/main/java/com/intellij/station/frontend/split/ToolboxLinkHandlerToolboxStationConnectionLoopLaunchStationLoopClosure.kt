package com.intellij.station.frontend.split

import kotlinx.coroutines.CoroutineScope

// Runs the station connection loop of the handler until its connection scope is cancelled.
internal class ToolboxLinkHandlerToolboxStationConnectionLoopLaunchStationLoopClosure(
  private val loop: ToolboxLinkHandler.ToolboxStationConnectionLoop,
  private val handler: ToolboxLinkHandler,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Every connection attempt, including retries, uses the service client given to create.
    loop.connectWithRetries(handler.serviceClient)
  }
}
