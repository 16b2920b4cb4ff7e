/*
 * Logs counter events for the recent-projects list. These cover how many projects a query
 * returned, clicks on open, cancel, remove and additional actions, and how project opening ended.
 * Each public method logs exactly one event into the single group that getGroup exposes.
 */
package com.intellij.station.backend.split.recents

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

object StationRecentProjectsUsagesCollector : CounterUsagesCollector() {
  private const val GROUP_ID = "toolbox.recent.projects.usages"

  private val EVENT_GROUP = EventLogGroup(GROUP_ID, version = 4)

  /**
   * RoundedInt records a rounded value rather than the exact project count.
   */
  private val PROJECTS_COUNT = EventFields.RoundedInt("projects_count")
  private val TOOLBOX_PROJECTS_QUERIED = EVENT_GROUP.registerEvent("recent.projects.queried", PROJECTS_COUNT)
  private val HAS_TOOLBOX_STATUS = EventFields.Boolean("has_toolbox_status")
  private val HAS_TOOLBOX_PROGRESS = EventFields.Boolean("has_toolbox_progress")
  private val OPEN_PROJECT_CLICK = EVENT_GROUP.registerEvent("open.project.clicked", HAS_TOOLBOX_STATUS, HAS_TOOLBOX_PROGRESS)
  private val CANCEL_PROJECT_OPENING_CLICK = EVENT_GROUP.registerEvent("cancel.project.opening.clicked")
  private val REMOVE_PROJECT_FROM_RECENT_CLICK = EVENT_GROUP.registerEvent("remove.project.from.recent.clicked")
  private val ADDITIONAL_ACTION = EventFields.Enum<AdditionalProjectAction>("action_id")
  private val ADDITIONAL_PROJECT_ACTION_CLICK = EVENT_GROUP.registerEvent("additional.project.action.clicked", ADDITIONAL_ACTION)
  private val IS_SUCCESS = EventFields.Boolean("is_success")
  private val PROJECT_OPENING_FINISHED = EVENT_GROUP.registerVarargEvent("open.project.finished", IS_SUCCESS, EventFields.DurationMs)

  override fun getGroup(): EventLogGroup {
    return EVENT_GROUP
  }

  fun onProjectsQueried(projectsCount: Int) {
    TOOLBOX_PROJECTS_QUERIED.log(projectsCount)
  }

  fun onOpenProjectClick(hasToolboxStatus: Boolean, hasToolboxProgress: Boolean) {
    OPEN_PROJECT_CLICK.log(hasToolboxStatus, hasToolboxProgress)
  }

  fun onCancelProjectOpeningClick() {
    CANCEL_PROJECT_OPENING_CLICK.log()
  }

  fun onRemoveProjectFromRecentClick() {
    REMOVE_PROJECT_FROM_RECENT_CLICK.log()
  }

  fun onAdditionalProjectActionClick(actionId: String) {
    // Matches the incoming string exactly against each toolboxId. An id that matches nothing, such
    // as "action-foo", is logged as UNKNOWN, so the field only ever holds enum values.
    val id = AdditionalProjectAction.entries.firstOrNull { it.toolboxId == actionId } ?: AdditionalProjectAction.UNKNOWN

    ADDITIONAL_PROJECT_ACTION_CLICK.log(id)
  }

  fun onProjectOpeningFinished(isSuccess: Boolean, durationMs: Long?) {
    // DurationMs is attached only when a duration is known. A null duration still logs the success
    // flag, just without timing.
    if (durationMs != null) {
      PROJECT_OPENING_FINISHED.log(
        IS_SUCCESS with isSuccess, EventFields.DurationMs with durationMs)
    }
    else PROJECT_OPENING_FINISHED.log(IS_SUCCESS with isSuccess)
  }

  /**
   * Pairs each logged enum value with the toolbox action id string that
   * onAdditionalProjectActionClick matches against.
   */
  enum class AdditionalProjectAction(val toolboxId: String) {
    VIEW_ENVIRONMENT_ID("action-view-environment"),
    COLLECT_LOGS_ID("action-collect-logs"),
    UNKNOWN("")
  }
}
