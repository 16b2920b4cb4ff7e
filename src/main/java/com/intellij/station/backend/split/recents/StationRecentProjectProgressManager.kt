/*
 * Tracks which recent projects are currently being opened, keyed by project id, by collecting the
 * open-project responses of StationRecentProjectsService in the service scope. A Started response
 * records a pending task with its start time and a deferred that the progress indicator waits on.
 * A Finished response completes and removes that task and reports the elapsed time. A Disconnect
 * completes and drops every task, and a Failure shows an error notification. The task map lives in
 * a StateFlow guarded by a mutex, and projectOpeningChanged exposes changes to it.
 */
package com.intellij.station.backend.split.recents

import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceAsync
import com.intellij.ide.impl.ProjectUtil
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.openapi.wm.WindowManager
import com.intellij.station.backend.split.StationBackendSplitBundle
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Service(Service.Level.APP)
internal class StationRecentProjectProgressManager(
  val scope: CoroutineScope,
) {
  /**
   * Serializes the check-then-insert for Started against removal and clearing, so two Started
   * responses for one id create only one task and one indicator.
   */
  private val mutex = Mutex()
  private val _projectOpeningTasks = MutableStateFlow(mapOf<String, PendingOpeningTask>())
  val projectOpeningChanged: Flow<Unit> = ProgressManagerMapFlow(_projectOpeningTasks)

  init {
    scope.launch {
      val recentProjectsService = service<StationRecentProjectsService>()
      recentProjectsService.openProjectResponses.collect {
        // The response checks are independent ifs rather than else branches, so a response
        // matching several of these types runs each matching block in order.
        if (it is OpenProjectResponse.Started) {
          mutex.withLock {
            // A repeated Started for an id that is already pending is ignored, which keeps the
            // first start time and indicator.
            if (!_projectOpeningTasks.value.containsKey(it.projectId)) {
              val progressCompletionDeferred = CompletableDeferred<Unit>()
              // This may return without showing anything, yet the task is still recorded, so
              // isProjectOpening reports true.
              showOpenProjectProgress(it.projectId, progressCompletionDeferred)
              _projectOpeningTasks.update { tasks ->
                tasks + (it.projectId to PendingOpeningTask(System.currentTimeMillis(), progressCompletionDeferred))
              }
            }
          }
        }
        if (it is OpenProjectResponse.Finished) {
          val task = stopProjectOpeningProgress(it.projectId)
          val startTimestamp = task?.startTimestamp
          // The elapsed milliseconds are null when no task was pending, such as a Finished after a
          // Disconnect; a task started at 1000 and finished at 4500 gives 3500.
          StationRecentProjectsUsagesCollector.onProjectOpeningFinished(it is OpenProjectResponse.Success,
                                                                        startTimestamp?.let { System.currentTimeMillis() - startTimestamp })
        }
        if (it is OpenProjectResponse.Disconnect) {
          mutex.withLock {
            // Completing each deferred before clearing the map releases the indicators waiting on
            // it; clearing alone would leave them running.
            _projectOpeningTasks.value.values.forEach { task -> task.progressCompletionDeferred.complete(Unit) }
            _projectOpeningTasks.value = emptyMap()
          }
        }
        if (it is OpenProjectResponse.Failure) {
          val group = serviceAsync<NotificationGroupManager>().getNotificationGroup("Toolbox Messages")
          group.createNotification(
            StationBackendSplitBundle.message("station.opening.project.error.title"),
            it.errorMessage?.let { message -> StringUtil.escapeXmlEntities(message) }
            ?: StationBackendSplitBundle.message("station.opening.project.error.generic.text"),
            NotificationType.ERROR
          ).setDisplayId("toolbox.provided.notification")
            .addActions(it.actions)
            .notify(null)
        }
      }
    }
  }

  fun isProjectOpening(projectId: String): Boolean = _projectOpeningTasks.value.containsKey(projectId)

  /**
   * Returns the removed task, or null when the id was not pending, in which case the map is left
   * as it was.
   */
  internal suspend fun stopProjectOpeningProgress(projectId: String): PendingOpeningTask? = mutex.withLock {
    val task = _projectOpeningTasks.value[projectId]
    task?.progressCompletionDeferred?.complete(Unit)
    _projectOpeningTasks.update { tasks -> tasks - projectId }
    return@withLock task
  }

  private fun showOpenProjectProgress(projectId: String, completionDeferred: Deferred<Unit>) {
    // The context project comes from the last focused frame, then the most recently focused
    // window, then the first open project; with none of these, no progress is shown.
    val frame = IdeFocusManager.getGlobalInstance().lastFocusedFrame
    val contextProject = frame?.project
                         ?: ProjectUtil.getProjectForWindow(WindowManager.getInstance().getMostRecentFocusedWindow())
                         ?: ProjectManager.getInstance().openProjects.firstOrNull()
    if (contextProject == null) {
      return
    }

    val recentProjectsService = service<StationRecentProjectsService>()
    // Returns silently if the id is not among the recent projects.
    val recentProject = recentProjectsService.recentProjects.value.firstOrNull { it.record.id == projectId } ?: return
    val progressTitle = StationBackendSplitBundle.message("station.opening.project.progress.title", recentProject.record.displayName)

    // Launched in the service scope so that this method returns without waiting for the progress
    // block.
    scope.launch {
      showOpenProjectProgressBlock(contextProject, progressTitle, completionDeferred, this@StationRecentProjectProgressManager, projectId)
    }
  }

  /**
   * Holds the start time in epoch milliseconds and the deferred whose completion tells the
   * progress indicator to finish.
   */
  class PendingOpeningTask(val startTimestamp: Long, val progressCompletionDeferred: CompletableDeferred<Unit>)
}
