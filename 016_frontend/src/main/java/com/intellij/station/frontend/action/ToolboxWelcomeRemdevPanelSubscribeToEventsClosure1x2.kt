package com.intellij.station.frontend.action

/**
 * Applies each collected state to the panel UI.
 */
internal class ToolboxWelcomeRemdevPanelSubscribeToEventsClosure1x2(private val panel: ToolboxWelcomeRemdevPanel) :
    suspend (ToolboxWelcomeRemdevPanel.State) -> Unit {

    /**
     * Runs once per collected state, so the UI always reflects the latest one.
     */
    override suspend fun invoke(newState : ToolboxWelcomeRemdevPanel.State) {
        panel.setUiState(newState)
    }

}
