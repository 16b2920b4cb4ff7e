package com.intellij.station.frontend.action

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Waits for the SSH connection creation to finish and closes the popup when it succeeded.
 */
internal class ToolboxWelcomeRemdevPanelCreateNewSshConnectionClosure(
    private val result: Deferred<Boolean>,
    private val panel: ToolboxWelcomeRemdevPanel
) : suspend (CoroutineScope) -> Unit {

    /**
     * The scope argument is unused; the wait happens in whatever coroutine runs this. If the
     * creation fails or returns false, the popup stays open so the user can retry.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val success = result.await()
        if (success) {
            panel.popup?.cancel()
        }
    }

}
