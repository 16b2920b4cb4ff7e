/*
 * Handles suggestions to open another IDE by delegating to ToolsPromotionService. The handler
 * applies only when that service reports isEnabled, and opening forwards the suggested product
 * code and optional path.
 */
package com.intellij.station.core.services

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.intellij.openapi.updateSettings.impl.pluginsAdvertisement.OpenAnotherToolHandler
import com.intellij.openapi.updateSettings.impl.pluginsAdvertisement.SuggestedIde

import java.nio.file.Path

class StationOpenAnotherToolHandler : OpenAnotherToolHandler {
    override fun isApplicable(project: Project?, suggestedIde: SuggestedIde, pluginId: PluginId?): Boolean {
        // Comparing with true treats a missing application or service as not applicable.
        return ApplicationManager.getApplication()?.getService(ToolsPromotionService::class.java)?.isEnabled == true
    }

    override fun openTool(project: Project?, suggestedIde: SuggestedIde, pluginId: PluginId?, pathToOpen: Path?) {
        // The path may be null and is passed on as given.
        service<ToolsPromotionService>().openInIde(suggestedIde.productCode, pathToOpen)
    }
}
