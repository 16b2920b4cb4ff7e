/*
 * The station loop creates one forwarder per websocket connection, and it collects the handler's
 * shared refresh flow for as long as that connection's scope lives.
 */
package com.intellij.station.frontend.split

import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.services.remoteDev.ClientToToolboxMessage
import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

// Forwards link refresh requests of the handler to the connected websocket.
internal class ToolboxLinkHandlerLinkRefreshForwarder(
  private val handler: ToolboxLinkHandler,
  private val ws: TypedWebsocketClient<ToolboxToClientMessage, ClientToToolboxMessage>
) : suspend (CoroutineScope) -> Unit {
  /**
   * collectLatest cancels a send still in progress when a newer request arrives; the replayed
   * request is delivered as soon as collection starts.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    handler.linkRefreshRequest.collectLatest(ToolboxLinkHandlerLinkRefreshRequestSender(handler, ws))
  }
}
