/*
 * Plain action group whose only custom behavior is hiding itself when the Station welcome-screen
 * promo entry point is disabled. This check runs on a background update thread. Otherwise update
 * leaves the presentation unchanged.
 */
package com.intellij.station.frontend.gateway.action

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.station.frontend.action.isStationWelcomeScreenPromoEntryPointEnabled

class ToolboxExclusiveActionGroup : DefaultActionGroup() {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    if (!isStationWelcomeScreenPromoEntryPointEnabled()) {
      e.presentation.isEnabledAndVisible = false
      return
    }
  }
}
