/*
 * Serves the station's request to exit or restart the IDE. A forced request exits at once, while a
 * regular request starts an ordinary exit on the supplied coroutine scope.
 */
package com.intellij.station.core.impl

import com.intellij.openapi.application.ExitStarter
import com.intellij.openapi.diagnostic.logger
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.services.IdeExitRequest
import com.intellij.station.comms.common.services.IdeExitResponse
import com.intellij.station.comms.common.services.IdeExitService
import com.intellij.station.core.services.StationRestServiceHandler
import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class IdeShutdownHandlerService(
  private val scope: CoroutineScope,
) : StationRestServiceHandler<IdeExitRequest, IdeExitResponse> {
  override val metaInfo: ServiceMetaInfo<IdeExitRequest, IdeExitResponse> = IdeExitService

  override suspend fun handle(request: IdeExitRequest): IdeExitResponse {
    logger<IdeShutdownHandlerService>().info("Station requested IDE shutdown. force = ${request.force}, restart = ${request.restart}")
    // The response reports true only on the forced path. The regular path only schedules the exit,
    // so the answer goes out before that exit runs.
    val willBeImmediate = request.force

    if (request.force) {
      ExitStarter.forceExitApplication("Station requested exit", request.restart)
    }
    else {
      // Launching instead of calling inline lets the handler return its response while the
      // non-forced exit goes ahead separately.
      scope.launch {
        application.exit(false, request.userInitiated, request.restart)
      }
    }

    return IdeExitResponse(willBeImmediate)
  }
}
