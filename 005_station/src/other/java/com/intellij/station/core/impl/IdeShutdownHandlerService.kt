/*
 * Answers an IDE exit request in one of two ways: a forced exit is started at once, and any other
 * exit is started asynchronously in the injected scope. The response reports which path was taken.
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

class IdeShutdownHandlerService(private val scope: CoroutineScope) : StationRestServiceHandler<IdeExitRequest, IdeExitResponse> {
  override val metaInfo: ServiceMetaInfo<IdeExitRequest, IdeExitResponse> = IdeExitService
  override suspend fun handle(request: IdeExitRequest): IdeExitResponse {
    val willBeImmediate = request.force
    // A forced request calls ExitStarter directly, passing the request's restart flag.
    if (request.force) {
      ExitStarter.forceExitApplication("Station requested exit", request.restart)
    }
    else {
      // The handler does not wait for the launched closure, so a non-forced request gets its
      // answer before its exit work runs.
      scope.launch(block = IdeShutdownHandlerServiceHandleClosure2(request))
    }
    // The flag equals request.force, so false means the exit was only scheduled.
    return IdeExitResponse(willBeImmediate)
  }
}
