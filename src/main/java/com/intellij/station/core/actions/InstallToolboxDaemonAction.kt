package com.intellij.station.core.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.ide.progress.ModalTaskOwner
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.station.core.StationBundle
import com.intellij.station.core.toolbox.ToolboxDiscovery

/**
 * Same flow as the app install action, but for the daemon only; in both, discovery decides whether
 * an install or update is needed at all.
 */
internal class InstallToolboxDaemonAction: AnAction(), DumbAware {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    e.presentation.setEnabledAndVisible(Registry.`is`("station.toolbox.bundle.installation"))
  }

  override fun actionPerformed(e: AnActionEvent) {
    // The progress call blocks the caller until the install or update finishes, behind a modal
    // dialog.
    val owner = ModalTaskOwner.guess()
    runWithModalProgressBlocking(owner, StationBundle.message("gateway.install.toolbox.progress")) {
      ToolboxDiscovery.installOrUpdate(isFullApp = false)
    }
  }
}
