package com.intellij.station.frontend.action

import com.intellij.station.core.toolbox.ToolboxStatus

/**
 * Combines the toolbox status, installation and task flags and the last error into a panel state.
 */
internal class ToolboxWelcomeRemdevPanelSubscribeToEventsClosure1x1(private val panel: ToolboxWelcomeRemdevPanel) :
    suspend (ToolboxStatus?, Boolean, Boolean, String?) -> ToolboxWelcomeRemdevPanel.State {

    /**
     * Nullable status and error are passed through unchanged; panel.updateState decides how they
     * map to a state.
     */
    override suspend fun invoke(toolboxStatus: ToolboxStatus?, isInstalling : Boolean, isTaskRunning : Boolean, lastError : String?) : ToolboxWelcomeRemdevPanel.State {
        return panel.updateState(toolboxStatus, isInstalling, isTaskRunning, lastError)
    }

}
