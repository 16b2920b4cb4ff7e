// Stand-in for the IDE host's persisted properties; kept in memory for the run.
package com.intellij.ide.util

import java.util.concurrent.ConcurrentHashMap

class PropertiesComponent private constructor() {
  private val values = ConcurrentHashMap<String, String>()

  fun setValue(name: String, value: Boolean) {
    values[name] = value.toString()
  }

  fun getBoolean(name: String, defaultValue: Boolean): Boolean = values[name]?.toBoolean() ?: defaultValue

  fun getBoolean(name: String): Boolean = getBoolean(name, false)

  companion object {
    private val instance = PropertiesComponent()

    @JvmStatic fun getInstance(): PropertiesComponent = instance
  }
}
