package com.intellij.station.backend.split.recents

import com.intellij.ide.RecentProject
import com.intellij.ide.RecentProjectProvider
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

/**
 * Hands the station's recent projects to the host's recent-projects list, which refreshes when the
 * list or an opening changes (the current state of both is no change).
 */
internal class StationRecentProjectProvider : RecentProjectProvider {
  /**
   * drop(1) skips the value each flow hands over when collection starts. map { } discards the list
   * itself, so collectors only learn that something changed.
   */
  override val recentProjectsChanged: Flow<Unit>
    get() = merge(service<StationRecentProjectsService>().recentProjects.drop(1).map { },
                  service<StationRecentProjectProgressManager>().projectOpeningChanged.drop(1))

  override fun getRecentProjects(): List<RecentProject> {
    // Reads the filtered list, so projects in the assumed-removed set are never handed to the
    // host. The count is then reported to usage statistics.
    val projects = service<StationRecentProjectsService>().recentProjects.value.map { StationRecentProject(it) }
    StationRecentProjectsUsagesCollector.onProjectsQueried(projects.size)
    return projects
  }
}
