package com.intellij.station.frontend.gateway.action

import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.gateway.GatewayLauncher

/**
 * Opens Gateway, the IDE's own remote development window, for the event's place and project.
 */
internal fun openGateway(e: AnActionEvent) {
  // Delegates all work to GatewayLauncher; nothing is checked here.
  GatewayLauncher.open(e)
}
