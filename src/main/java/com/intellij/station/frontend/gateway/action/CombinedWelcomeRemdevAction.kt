/*
 * Welcome-screen remote-development action. When clicked, it opens Gateway if CombinedRemdevState
 * sets Gateway as default. Otherwise it shows the Toolbox promo popup when
 * ToolboxWelcomeRemdevService asks for it, or starts a new SSH connection. update runs on a
 * background thread and hides the action entirely when the promo entry point is disabled.
 * Otherwise update picks the icon from where the action is shown and shows a spinner while the
 * remdev service is running. It also attaches four inline actions and a popup hint text.
 */
package com.intellij.station.frontend.gateway.action

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.wm.impl.welcomeScreen.FlatWelcomeFrame
import com.intellij.openapi.wm.impl.welcomeScreen.WelcomeScreenActionsUtil
import com.intellij.station.frontend.StationFrontendBundle
import com.intellij.station.frontend.action.ToolboxWelcomeRemdevPanel
import com.intellij.station.frontend.action.ToolboxWelcomeRemdevService
import com.intellij.station.frontend.action.isStationWelcomeScreenPromoEntryPointEnabled
import com.intellij.station.frontend.icons.StationFrontendIcons
import com.intellij.ui.AnimatedIcon

internal class CombinedWelcomeRemdevAction : DumbAwareAction() {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val presentation = e.presentation
    if (!isStationWelcomeScreenPromoEntryPointEnabled()) {
      presentation.isEnabledAndVisible = false
      return
    }

    // getData yields null outside a non-modal welcome screen, so comparing with true treats a
    // missing value as false.
    val isInNonModalWelcomeScreen = e.getData(WelcomeScreenActionsUtil.NON_MODAL_WELCOME_SCREEN) == true
    when {
      isInNonModalWelcomeScreen -> {
        e.presentation.icon = AllIcons.Nodes.Plugin
      }
      // This branch is reached only when not in the non-modal welcome screen, so the plugin icon
      // above wins there.
      e.place == ActionPlaces.WELCOME_SCREEN -> {
        if (FlatWelcomeFrame.USE_TABBED_WELCOME_SCREEN) {
          presentation.icon = StationFrontendIcons.ToolboxWelcome
        }
        else {
          presentation.icon = StationFrontendIcons.Toolbox
        }
      }
      else -> {
        // Any other place shows no icon.
        presentation.icon = null
      }
    }

    val remdevService = service<ToolboxWelcomeRemdevService>()
    // The spinner shows only while isRunning is true; null removes any spinner left from an
    // earlier update.
    presentation.putClientProperty(
      WelcomeScreenActionsUtil.TEXT_BUTTON_RIGHT_ICON,
      if (remdevService.isRunning.value) AnimatedIcon.Default.INSTANCE else null
    )

    // New action instances are created on every update, in this order: OpenToolboxAction,
    // OpenGatewayAction, a separator, then ToggleDefaultAction.
    presentation.putClientProperty(ActionUtil.INLINE_ACTIONS, listOf(
      OpenToolboxAction(),
      OpenGatewayAction(),
      Separator.getInstance(),
      ToggleDefaultAction(),
    ))
    presentation.putClientProperty(WelcomeScreenActionsUtil.INLINE_ACTIONS_POPUP_AD_TEXT,
                                   StationFrontendBundle.message("action.CombinedWelcomeRemdevAction.popupHint"))
  }

  override fun actionPerformed(e: AnActionEvent) {
    val combinedRemdevSettings = service<CombinedRemdevState>()
    if (combinedRemdevSettings.isUseGatewayAsDefault) {
      openGateway(e)
    } else {
      val toolboxRemdevService = service<ToolboxWelcomeRemdevService>()
      // The promo popup takes precedence; a direct SSH connection is started only when no popup is
      // due.
      if (toolboxRemdevService.shouldShowPromoPopup()) {
        ToolboxWelcomeRemdevPanel.showPopup(e)
      } else {
        toolboxRemdevService.createNewSshConnection(e.project)
      }
    }
  }
}
