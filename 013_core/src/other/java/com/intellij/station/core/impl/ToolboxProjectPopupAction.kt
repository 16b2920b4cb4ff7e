/*
 * Shows an internal, experimental action that asks a peer found through discovery to open a
 * project popup near where the action was invoked. `update` reads the server service's current
 * discovery connection without creating the service. `actionPerformed` then works out an anchor
 * point in an IO coroutine and sends a `ProjectPopupRequest` through `IdeStationServicesClient`.
 */
package com.intellij.station.core.impl

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.serviceIfCreated
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.registry.Registry
import com.intellij.station.comms.common.services.ProjectPopupRequest
import com.intellij.station.comms.common.services.ProjectPopupService
import com.intellij.station.core.services.IdeStationServerService
import com.intellij.station.core.services.IdeStationServicesClient
import com.intellij.ui.awt.AnchoredPoint
import com.intellij.util.application
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.awt.Point

@OptIn(DelicateCoroutinesApi::class)
class ToolboxProjectPopupAction : AnAction(), DumbAware {
    override fun update(e: AnActionEvent) {
        // `serviceIfCreated` yields null when the server service hasn't been created yet, so
        // `update` never starts it; a null anywhere in this chain hides the action.
        val connection = serviceIfCreated<IdeStationServerService>()?.discoveryService?.connectionState?.value
        // All four must hold: internal mode, a live connection, the popup endpoint among that
        // connection's known endpoints, and the experimental flag, which defaults to false.
        e.presentation.isEnabledAndVisible = application.isInternal && connection != null
                && connection.knownEndpoints.contains(ProjectPopupService.endpoint)
                && Registry.`is`("station.experimental.features", false)
        e.presentation.icon = AllIcons.Ide.Gift
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        // `update` runs on a background thread.
        return ActionUpdateThread.BGT
    }

    override fun actionPerformed(e: AnActionEvent) {
        GlobalScope.launch(Dispatchers.IO) {
            // With an input event, the point is the bottom-left anchor of its source component;
            // without one, it falls back to (0, 0).
            val point = e.inputEvent?.let { AnchoredPoint(AnchoredPoint.Anchor.BOTTOM_LEFT, it.component).point } ?: Point()
            IdeStationServicesClient.getInstance().request(
                ProjectPopupService, ProjectPopupRequest(
                    point.x, point.y, 0
                )
            )
        }
    }
}
