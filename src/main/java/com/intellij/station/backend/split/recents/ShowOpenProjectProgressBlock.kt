/*
 * Shows a cancellable background progress while waiting for a project's opening to complete; when
 * the wait is cancelled, stops that project's progress in the manager and asks the recent-projects
 * service to cancel the opening.
 */
package com.intellij.station.backend.split.recents

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred

internal suspend fun showOpenProjectProgressBlock(
  contextProject: Project,
  progressText: String,
  completionDeferred: Deferred<Unit>,
  manager: StationRecentProjectProgressManager,
  projectId: String
) {
  withBackgroundProgress(contextProject, progressText, true) {
    try {
      // This throws CancellationException when the progress or this coroutine is cancelled, or the
      // deferred itself is.
      completionDeferred.await()
    }
    catch (e: CancellationException) {
      // Cancelling the progress stops it and cancels the opening of the project
      manager.stopProjectOpeningProgress(projectId)
      ApplicationManager.getApplication().service<StationRecentProjectsService>().cancelProjectOpening(projectId)
    }
  }
}
