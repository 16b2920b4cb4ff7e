/*
 * The update method reads the current discovery connection state to decide how the action is
 * shown, and actionPerformed hands the event to a closure on an IO coroutine, so the click handler
 * returns without waiting.
 */
package com.intellij.station.core.impl

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.station.comms.common.services.ProjectPopupService
import com.intellij.station.core.services.IdeStationServerService
import com.intellij.util.getApplication

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Special action for global popup in project window
 *
 * The action is enabled and visible only in internal mode and if popup is supported by toolbox
 */
internal class ToolboxProjectPopupAction : AnAction(), DumbAware {
  override fun update(e: AnActionEvent) {
    val discoveryService = IdeStationServerService.getInstance().discoveryService
    val connection = discoveryService?.connectionState?.value

    // A null discovery service or a null connection state both hide the action; this is rechecked
    // on every update.
    e.presentation.setEnabledAndVisible(getApplication().isInternal && connection != null && connection.knownEndpoints.contains(ProjectPopupService.endpoint))
    e.presentation.icon = AllIcons.Ide.Gift
  }

  /**
   * Updates run off the UI thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    // GlobalScope ties the job to no project or action lifetime.
    GlobalScope.launch(Dispatchers.IO, block = ToolboxProjectPopupActionActionPerformedClosure(e))
  }
}
