package com.intellij.station.core.services

import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.updates.IdeUpdatesRequest
import com.intellij.station.comms.common.updates.IdeUpdatesResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch

/**
 * Per-connection handler for the IDE updates websocket: starts response handling and install
 * forwarding, then asks for an update check.
 */
internal class IdeUpdatesServiceClosure1x1(
  private val service: IdeUpdatesService,
) : suspend (CoroutineScope, TypedWebsocketClient<IdeUpdatesResponse, IdeUpdatesRequest>) -> Unit {
  override suspend fun invoke(
    scope: CoroutineScope,
    ws: TypedWebsocketClient<IdeUpdatesResponse, IdeUpdatesRequest>,
  ) {
    scope.launch(block = IdeUpdatesServiceClosure1x1x1(ws, service))
    // Each queued install request is sent to the IDE as an InstallUpdate message.
    scope.launch {
      service.installRequests.consumeEach {
        ws.send(IdeUpdatesRequest.InstallUpdate(service.installationPath))
      }
    }
    // Sent after both coroutines are launched, so each install request is forwarded as soon as it
    // is queued.
    ws.send(IdeUpdatesRequest.CheckForUpdates(service.installationPath))
  }
}
