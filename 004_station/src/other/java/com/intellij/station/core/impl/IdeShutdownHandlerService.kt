/*
 * Handles IDE exit requests: a forced request exits the application at once, restarting if asked,
 * while any other request is handed to a coroutine in the injected scope; the response reports
 * whether exit was immediate.
 */
package com.intellij.station.core.impl

import com.intellij.openapi.application.ExitStarter
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.services.IdeExitRequest
import com.intellij.station.comms.common.services.IdeExitResponse
import com.intellij.station.comms.common.services.IdeExitService
import com.intellij.station.core.services.StationRestServiceHandler

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class IdeShutdownHandlerService(private val scope: CoroutineScope) : StationRestServiceHandler<IdeExitRequest, IdeExitResponse> {
  override val metaInfo: ServiceMetaInfo<IdeExitRequest, IdeExitResponse> = IdeExitService

  override suspend fun handle(request: IdeExitRequest): IdeExitResponse? {
    val willBeImmediate = request.force
    if (request.force) {
      ExitStarter.forceExitApplication(request.restart)
    }
    else {
      // Launching lets the response be returned before the exit closure runs.
      scope.launch(block = IdeShutdownHandlerServiceHandleClosure2(request))
    }
    return IdeExitResponse(willBeImmediate)
  }
}
