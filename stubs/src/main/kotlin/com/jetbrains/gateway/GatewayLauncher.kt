// Stand-in for the IDE host's Gateway, its remote development window: opening it prints a line.
package com.jetbrains.gateway

import com.intellij.openapi.actionSystem.AnActionEvent
import standin.host.Host

object GatewayLauncher {
  @JvmStatic
  fun open(e: AnActionEvent) {
    Host.println("opening Gateway (place '${e.place}', project ${e.project?.name})")
  }
}
