/*
 * Handles a focus request by running a closure built from the request on the IDE event dispatch
 * thread, then answering with a true response.
 */
package com.intellij.station.core.impl

import com.intellij.openapi.application.EDT
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.services.RequestFocusMetaInfo
import com.intellij.station.core.services.StationRestServiceHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IdeFocusHandlerService : StationRestServiceHandler<RequestFocusMetaInfo.FocusRequest, RequestFocusMetaInfo.FocusResponse> {
  override suspend fun handle(request: RequestFocusMetaInfo.FocusRequest): RequestFocusMetaInfo.FocusResponse {
    // The handler suspends until the closure finishes on the EDT, so the response follows it; an
    // exception from the closure propagates instead.
    withContext(Dispatchers.EDT, IdeFocusHandlerServiceHandleClosure2(request))
    return RequestFocusMetaInfo.FocusResponse(true)
  }

  override val metaInfo: ServiceMetaInfo<RequestFocusMetaInfo.FocusRequest, RequestFocusMetaInfo.FocusResponse>
    get() = RequestFocusMetaInfo
}
