/*
 * Offers an action that opens the gateway, hidden whenever the new connection flow registry key is
 * on.
 */
package com.intellij.station.frontend.gateway.action

import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.registry.Registry
import com.intellij.station.frontend.StationFrontendBundle

internal class OpenGatewayAction : DumbAwareAction() {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
  override fun update(e: AnActionEvent) {
    // The registry key defaults to false, so the action shows unless the key is explicitly
    // enabled.
    if (Registry.`is`("jetbrainsd.new.connection.flow.enabled", false)) {
      e.presentation.isEnabledAndVisible = false
      return
    }
    val baseText = StationFrontendBundle.message("action.WelcomeOpenGateway.text")
    val hint = StationFrontendBundle.message("action.classic.hint")
    // Main menu items get the hint appended in parentheses; other places keep the plain text and
    // pass the hint as secondary text.
    if (e.place == ActionPlaces.MAIN_MENU) {
      @Suppress("DialogTitleCapitalization")
      e.presentation.text = "$baseText ($hint)"
    }
    else {
      e.presentation.text = baseText
      e.presentation.putClientProperty(ActionUtil.SECONDARY_TEXT, hint)
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Work is passed to openGateway with the whole event.
    openGateway(e)
  }
}
