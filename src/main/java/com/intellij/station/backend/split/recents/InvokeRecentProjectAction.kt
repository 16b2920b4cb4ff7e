/*
 * Turns one action reported for a recent project into an IDE action that asks
 * StationRecentProjectsService to run it by project id and action id. A repeatable action stays
 * enabled. Any other action disables itself after its first run and expires the notification it
 * was started from, if there is one.
 */
package com.intellij.station.backend.split.recents

import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.NlsActions
import com.intellij.station.comms.common.recents.RecentProjectsResponse
import java.util.function.Supplier
import javax.swing.Icon

internal class InvokeRecentProjectAction(
  private val projectId: String,
  private val action: RecentProjectsResponse.Action,
  text: @NlsActions.ActionText String,
  icon: Supplier<Icon?>,
) : DumbAwareAction(Supplier { text }, null, icon) {

  // Set on the first run and never cleared, so a non-repeatable action stays disabled for the rest
  // of this instance's life.
  private var wasCalled = false

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = action.isRepeatable || !wasCalled
  }

  override fun actionPerformed(e: AnActionEvent) {
    e.getData(Notification.KEY)?.takeIf { !action.isRepeatable }?.expire()
    wasCalled = true

    service<StationRecentProjectsService>().invokeProjectAction(projectId, action.actionId, action.text)
  }
}
