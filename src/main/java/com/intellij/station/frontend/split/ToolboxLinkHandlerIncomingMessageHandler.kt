/*
 * Reads messages from the Toolbox websocket one at a time and turns each into an action on the
 * shared link handler. A new link is passed to the connection loop, a problem report is published
 * as a status with clickable fixes, and a no-problem report clears that status. When the incoming
 * channel closes and has been drained, the socket is closed.
 */
package com.intellij.station.frontend.split

import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.services.remoteDev.ClientToToolboxMessage
import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch

/**
 * Handles incoming Toolbox messages until the channel is exhausted, then closes the websocket.
 */
internal class ToolboxLinkHandlerIncomingMessageHandler(
  private val ws: TypedWebsocketClient<ToolboxToClientMessage, ClientToToolboxMessage>,
  private val handler: ToolboxLinkHandler,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    ws.incomingMessages.consumeEach {
      when (it) {
        is ToolboxToClientMessage.NewLink -> {
          logger.info("New connection link received: ${it.link}")
          handler.linkConnectionLoop.newConnection(URI(it.link))
        }

        is ToolboxToClientMessage.ProblemReport -> {
          logger.info(it.toString())

          // Fatal takes precedence over canSolveItself, so a fatal report that can also solve
          // itself is still FatalError. Otherwise a self-solving problem shows as Progress and any
          // other as Error.
          handler.progressHandler.statusReportedByStation.emit(
            StatusFromStation(it.problemDescription,
                              if (it.isFatal) StatusType.FatalError else if (it.canSolveItself) StatusType.Progress else StatusType.Error,
                              it.fixActions.orEmpty().mapIndexed { fixIndex, text ->
                                Fix(text) {
                                  // The fix callback is not suspending, so it launches in the
                                  // connection scope. It emits the report paired with the fix's
                                  // position: the second action sends (report, 1).
                                  handler.toolboxConnectionScope.launch {
                                    handler.fixProblemRequest.emit(it to fixIndex)
                                  }
                                }
                              }))
          if (it.isFatal) {
            logger.info("Fatal problem received: $it")
            // The fatal status is emitted first, so it is published before the connection is torn
            // down.
            handler.terminateToolboxConnection()
          }
        }

        is ToolboxToClientMessage.NoProblemReport -> {
          logger.info(it.toString())
          // Null clears any earlier problem status.
          handler.progressHandler.statusReportedByStation.emit(null)
        }
      }
    }
    if (logger.isDebugEnabled)
      logger.debug("Closing the channel ${handler.link}")
    // This runs only after consumeEach returns, once the incoming channel is closed.
    ws.close()
  }
}
