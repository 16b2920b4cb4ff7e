/*
 * Makes sure StationRecentProjectsService is created, through the suspending service lookup,
 * whenever a project's startup activities run outside headless mode.
 */
package com.intellij.station.backend.split.recents

import com.intellij.idea.AppMode
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

internal class StationRecentProjectsServiceProjectActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    if (AppMode.isHeadless()) return

    serviceAsync<StationRecentProjectsService>()
  }
}
