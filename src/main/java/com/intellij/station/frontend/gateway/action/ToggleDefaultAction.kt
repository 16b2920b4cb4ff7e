/*
 * A toggle whose checked state is read from and written straight to the isUseGatewayAsDefault flag
 * of the application-level CombinedRemdevState service, so the choice lives in that service and
 * not in the action.
 */
package com.intellij.station.frontend.gateway.action

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.components.service
import com.intellij.station.frontend.StationFrontendBundle

/**
 * Chooses Gateway instead of the station app as what the combined remote development entry opens.
 */
internal class ToggleDefaultAction : ToggleAction(StationFrontendBundle.message("action.ToggleDefaultAction.text")) {
  /**
   * Update runs on a background thread, which works here because it only reads the service's flag.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun isSelected(e: AnActionEvent): Boolean = service<CombinedRemdevState>().isUseGatewayAsDefault

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    service<CombinedRemdevState>().isUseGatewayAsDefault = state
  }
}
