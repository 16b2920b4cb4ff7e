/*
 * Popup action group offering the same choice as CombinedWelcomeRemdevAction. Clicking the group
 * itself runs the same Gateway, promo popup or SSH decision. Expanding it lists the same four
 * child actions. update runs on a background thread and hides the group when the promo entry point
 * is disabled. Otherwise it sets the plugin icon under the new UI and marks the group as both
 * performable and a popup, with a hint text.
 */
package com.intellij.station.frontend.gateway.action

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.components.service
import com.intellij.station.frontend.StationFrontendBundle
import com.intellij.station.frontend.action.ToolboxWelcomeRemdevPanel
import com.intellij.station.frontend.action.ToolboxWelcomeRemdevService
import com.intellij.station.frontend.action.isStationWelcomeScreenPromoEntryPointEnabled
import com.intellij.ui.ExperimentalUI

internal class CombinedWelcomeRemdevProjectViewAction : ActionGroup() {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val presentation = e.presentation
    if (!isStationWelcomeScreenPromoEntryPointEnabled()) {
      presentation.isEnabledAndVisible = false
      return
    }

    // Under the old UI the icon is left as is.
    if (ExperimentalUI.isNewUI()) {
      e.presentation.icon = AllIcons.Nodes.Plugin // don't use the Toolbox icons in ExUI
    }
    // isPerformGroup lets a click on the group run actionPerformed instead of only opening the
    // popup.
    presentation.isPerformGroup = true
    presentation.isPopupGroup = true
    presentation.putClientProperty(ActionUtil.POPUP_AD_TEXT,
                                   StationFrontendBundle.message("action.CombinedWelcomeRemdevAction.popupHint"))
  }

  override fun actionPerformed(e: AnActionEvent) {
    val combinedRemdevSettings = service<CombinedRemdevState>()
    if (combinedRemdevSettings.isUseGatewayAsDefault) {
      openGateway(e)
    } else {
      val toolboxRemdevService = service<ToolboxWelcomeRemdevService>()
      if (toolboxRemdevService.shouldShowPromoPopup()) {
        ToolboxWelcomeRemdevPanel.showPopup(e)
      } else {
        toolboxRemdevService.createNewSshConnection(e.project)
      }
    }
  }

  /**
   * Children are built fresh on every call, in the same order as the inline actions of
   * CombinedWelcomeRemdevAction.
   */
  override fun getChildren(e: AnActionEvent?): Array<AnAction> {
    return arrayOf(
      OpenToolboxAction(),
      OpenGatewayAction(),
      Separator.getInstance(),
      ToggleDefaultAction(),
    )
  }
}
