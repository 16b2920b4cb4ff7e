package com.intellij.station.frontend.split

import com.intellij.openapi.project.ProjectManager
import com.intellij.ui.EditorNotifications

// Refreshes editor notifications in all open projects whenever the in-editor status changes.
internal class ToolboxProblemEditorNotificationServiceNotificationRefresher : suspend (InEditorStatus?) -> Unit {
  /**
   * The status value itself goes unused; any change simply makes every open project re-query its
   * providers.
   */
  override suspend fun invoke(status: InEditorStatus?) {
    val projectManager = ProjectManager.getInstance()
    // Every open project recomputes all its banners on each change, whether or not its files
    // showed one.
    projectManager.openProjects.forEach { project ->
      EditorNotifications.getInstance(project).updateAllNotifications()
    }
  }
}
