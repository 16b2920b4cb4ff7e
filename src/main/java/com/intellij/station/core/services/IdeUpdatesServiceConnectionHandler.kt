package com.intellij.station.core.services

import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.updates.IdeUpdatesRequest
import com.intellij.station.comms.common.updates.IdeUpdatesResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Per-connection handler for the IDE updates websocket: starts response handling and install
 * forwarding, then asks for an update check.
 */
internal class IdeUpdatesServiceConnectionHandler(
  private val service: IdeUpdatesService,
) : suspend (CoroutineScope, TypedWebsocketClient<IdeUpdatesResponse, IdeUpdatesRequest>) -> Unit {
  /**
   * Returns right after the check request is sent; the two launched coroutines keep the session
   * going until the responses end.
   */
  override suspend fun invoke(
    scope: CoroutineScope,
    ws: TypedWebsocketClient<IdeUpdatesResponse, IdeUpdatesRequest>,
  ) {
    // Once the responses end, the install forwarding of this connection ends too, and the next
    // connection forwards the requests.
    scope.launch(block = IdeUpdatesServiceResponseReader(ws, service)).invokeOnCompletion { scope.coroutineContext.cancelChildren() }
    // Each queued install request is sent to the IDE as an InstallUpdate message.
    scope.launch {
      // Each Unit stands for one install request; the loop ends when the connection scope cancels
      // its children.
      for (request in service.installRequests) {
        ws.send(IdeUpdatesRequest.InstallUpdate(service.installationPath))
      }
    }
    // Sent after both coroutines are launched, so each install request is forwarded as soon as it
    // is queued.
    ws.send(IdeUpdatesRequest.CheckForUpdates(service.installationPath))
  }
}
