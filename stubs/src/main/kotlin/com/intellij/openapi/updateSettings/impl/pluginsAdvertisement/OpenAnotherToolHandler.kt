// Stand-in for the IDE host's "open another tool" extension point.
package com.intellij.openapi.updateSettings.impl.pluginsAdvertisement

import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import java.nio.file.Path

class SuggestedIde(val name: String, val productCode: String)

interface OpenAnotherToolHandler {
  fun isApplicable(project: Project?, suggestedIde: SuggestedIde, pluginId: PluginId?): Boolean
  fun openTool(project: Project?, suggestedIde: SuggestedIde, pluginId: PluginId?, pathToOpen: Path?)
}
