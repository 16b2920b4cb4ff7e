/*
 * Internal action that asks the connected station to show a project popup anchored at the
 * component that triggered it. update reads the current discovery connection and shows the action
 * only in internal mode, with a connection that lists the popup endpoint, and with the
 * experimental registry flag on. actionPerformed hands off to a coroutine on the IO dispatcher,
 * which works out the point and sends the request.
 */
package com.intellij.station.core.impl

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.registry.Registry
import com.intellij.station.comms.common.services.ProjectPopupRequest
import com.intellij.station.comms.common.services.ProjectPopupService
import com.intellij.station.core.services.IdeStationServerService
import com.intellij.station.core.services.IdeStationServicesClient
import com.intellij.ui.awt.AnchoredPoint
import java.awt.Point

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Internal action, available only when the connected station knows the project popup endpoint.
 */
class ToolboxProjectPopupAction : AnAction(), DumbAware {

    override fun update(e: AnActionEvent) {
        // getServiceIfCreated does not create the server service, so before startup, or while
        // discovery is off, the chain yields null and the action stays hidden.
        val connection = ApplicationManager.getApplication()
            ?.getServiceIfCreated(IdeStationServerService::class.java)
            ?.discoveryService
            ?.value
            ?.connectionState
            ?.value
        e.presentation.isEnabledAndVisible = ApplicationManager.getApplication().isInternal
                && connection != null
                && connection.knownEndpoints.contains(ProjectPopupService.endpoint)
                && Registry.`is`("station.experimental.features", false)
        e.presentation.icon = AllIcons.Ide.Gift
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.BGT
    }

    override fun actionPerformed(e: AnActionEvent) {
        // The coroutine is not bound to the event or a project, so the request runs after
        // actionPerformed returns.
        GlobalScope.launch(Dispatchers.IO) {
            projectPopupActionPerformed(e)
        }
    }
}

private suspend fun projectPopupActionPerformed(e: AnActionEvent) {
    // With no input event, the point falls back to Point(), which is (0, 0).
    val point = e.inputEvent?.let { AnchoredPoint(AnchoredPoint.Anchor.BOTTOM_LEFT, it.component).point } ?: Point()
    IdeStationServicesClient.getInstance().request(
        ProjectPopupService, ProjectPopupRequest(
            point.x, point.y, 0
        )
    )
}
