/*
 * Handles a focus request from the station REST services. On the EDT it picks a project, brings
 * that project's window to the front and reports whether it got that far.
 */
package com.intellij.station.core.impl

import com.intellij.ide.impl.ProjectUtil
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.io.toNioPathOrNull
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.services.RequestFocusMetaInfo
import com.intellij.station.comms.common.services.RequestFocusMetaInfo.FocusRequest
import com.intellij.station.comms.common.services.RequestFocusMetaInfo.FocusResponse
import com.intellij.station.core.services.StationRestServiceHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IdeFocusHandlerService : StationRestServiceHandler<FocusRequest, FocusResponse> {
  override val metaInfo: ServiceMetaInfo<FocusRequest, FocusResponse>
    get() = RequestFocusMetaInfo

  override suspend fun handle(request: FocusRequest): FocusResponse {
    val success = withContext(Dispatchers.EDT) {
      // Without a path, it prefers the project of the last focused frame. It then falls back to
      // the first open project that is neither disposed nor the default one, so the result can
      // still be null.
      val project = if (request.projectPath == null) {
        IdeFocusManager.getGlobalInstance().lastFocusedFrame?.project
        ?: ProjectManager.getInstance().openProjects.firstOrNull { !it.isDisposed && !it.isDefault }
      }
      else {
        // A path that cannot be converted, or that matches no open project, ends the block with
        // false and touches no window.
        val nioPath = request.projectPath!!.toNioPathOrNull() ?: return@withContext false
        ProjectUtil.findProject(nioPath) ?: return@withContext false
      }

      ProjectUtil.focusProjectWindow(project, request.userInitiated)
      return@withContext true
    }
    return FocusResponse(success)
  }
}
