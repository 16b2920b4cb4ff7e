package com.intellij.station.frontend.gateway.action

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.station.frontend.StationFrontendBundle
import com.intellij.station.frontend.action.ToolboxWelcomeRemdevPanel
import com.intellij.station.frontend.action.ToolboxWelcomeRemdevService

/**
 * Takes the station app's path whatever the default is: its promo popup when the service asks for
 * it, else a new SSH connection.
 */
internal class OpenToolboxAction : DumbAwareAction(StationFrontendBundle.message("action.OpenToolboxAction.text")) {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    val toolboxRemdevService = service<ToolboxWelcomeRemdevService>()
    // Checked on every invocation, because the result depends on the live Toolbox status and
    // lastError.
    if (toolboxRemdevService.shouldShowPromoPopup()) {
      ToolboxWelcomeRemdevPanel.showPopup(e)
    } else {
      // The returned job is not awaited. A failure shows up through lastError, which brings the
      // popup back next time.
      toolboxRemdevService.createNewSshConnection(e.project)
    }
  }
}
