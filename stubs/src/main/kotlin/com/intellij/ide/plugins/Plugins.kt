// Stand-in for the IDE host's plug-in manager: the one plug-in is the one of META-INF/plugin.xml,
// and its folder is the system property idea.plugin.path.
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginId
import standin.host.Host
import java.nio.file.Path

interface IdeaPluginDescriptor {
  fun getPluginId(): PluginId
  fun getPluginPath(): Path
}

class PluginManager private constructor() {
  fun findEnabledPlugin(id: PluginId): IdeaPluginDescriptor? {
    if (id.idString != Host.pluginId) return null
    return object : IdeaPluginDescriptor {
      override fun getPluginId(): PluginId = id
      override fun getPluginPath(): Path = Path.of(System.getProperty("idea.plugin.path", "target/plugin")).toAbsolutePath()
    }
  }

  companion object {
    private val instance = PluginManager()

    @JvmStatic fun getInstance(): PluginManager = instance
  }
}

object PluginManagerCore {
  @JvmStatic fun isRunningFromSources(): Boolean = false
}
