/*
 * A per-connection collector that turns each problem fix request from the handler's flow into a
 * ProblemFixExecute message on that connection's websocket.
 */
package com.intellij.station.frontend.split

import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.services.remoteDev.ClientToToolboxMessage
import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

// Sends every requested problem fix to Toolbox for execution.
internal class ToolboxLinkHandlerProblemFixRequestSender(
  private val handler: ToolboxLinkHandler,
  private val ws: TypedWebsocketClient<ToolboxToClientMessage, ClientToToolboxMessage>
) : suspend (CoroutineScope) -> Unit {
  /**
   * A newer request cancels a send still in progress. The log uses a safe call on fixActions, so a
   * problem without fix actions logs null, and the message carries only the problem uid and the
   * index.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    handler.fixProblemRequest.collectLatest { (problem, fixIndex) ->
      logger.info("Requesting fix execution: ${problem.uid} - ${problem.fixActions?.get(fixIndex)}")
      ws.send(ClientToToolboxMessage.ProblemFixExecute(problem.uid, fixIndex))
    }
  }
}
