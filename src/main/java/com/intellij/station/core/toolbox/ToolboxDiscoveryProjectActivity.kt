/*
 * Startup activity that asks ToolboxStatusService to schedule a Toolbox status update for each
 * opened project, but only in a non-headless monolith app.
 */
package com.intellij.station.core.toolbox

import com.intellij.idea.AppMode
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

internal class ToolboxDiscoveryProjectActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    if (AppMode.isHeadless()) {
      return
    }

    if (!AppMode.isMonolith()) {
      return
    }

    ToolboxStatusService.getInstance().scheduleUpdateToolboxStatus()
  }
}
