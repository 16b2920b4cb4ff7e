/*
 * Adds an IDE action that installs or updates the full Toolbox app while a blocking modal progress
 * dialog is shown, and only while the registry flag is on.
 */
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
 * Installs or updates the full Toolbox app from the bundle. Shown only when the registry flag is on.
 */
internal class InstallToolboxAction: AnAction(), DumbAware {
  override fun getActionUpdateThread(): ActionUpdateThread {
    // The update check runs on a background thread, where reading the registry flag is allowed.
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    // When the flag is off, the action is both disabled and hidden.
    e.presentation.setEnabledAndVisible(Registry.`is`("station.toolbox.bundle.installation"))
  }

  override fun actionPerformed(e: AnActionEvent) {
    val owner = ModalTaskOwner.guess()
    // The call does not return until installOrUpdate finishes, and the dialog is attached to an
    // owner guessed from the current context.
    runWithModalProgressBlocking(owner, StationBundle.message("gateway.install.toolbox.progress")) {
      ToolboxDiscovery.installOrUpdate(isFullApp = true)
    }
  }
}
