package com.intellij.station.frontend.split

import kotlinx.coroutines.CoroutineScope

// Asks the station connection for a fresh link; the connected websocket sends the request.
internal class ToolboxLinkHandlerTbxLinkConnectionLoopRequestNewLinkClosure(
  private val handler: ToolboxLinkHandler,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // With replay = 1 this emit needs no collector, and the value waits for the next forwarder.
    handler.linkRefreshRequest.emit(Unit)
  }
}
