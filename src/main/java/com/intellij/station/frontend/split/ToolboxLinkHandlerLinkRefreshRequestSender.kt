/*
 * Sends one link-refresh request over the Toolbox websocket on each invocation. The Unit argument
 * carries no data, and no reply is awaited here.
 */
package com.intellij.station.frontend.split

import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.services.remoteDev.ClientToToolboxMessage
import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage

/**
 * Asks Toolbox for a refreshed connection link.
 */
internal class ToolboxLinkHandlerLinkRefreshRequestSender(
  private val handler: ToolboxLinkHandler,
  private val ws: TypedWebsocketClient<ToolboxToClientMessage, ClientToToolboxMessage>,
) : suspend (Unit) -> Unit {
  override suspend fun invoke(request: Unit) {
    logger.info("Requesting new link for ${handler.link}")
    ws.send(ClientToToolboxMessage.LinkRefreshRequest)
  }
}
