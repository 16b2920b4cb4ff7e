// Stand-in for the IDE host's registry: keys and defaults come from plugin.xml, -Dkey=value
// overrides a default, and a change is told to the RegistryValueListener application listeners.
package com.intellij.openapi.util.registry

import standin.host.Host
import java.util.concurrent.ConcurrentHashMap

class RegistryValue internal constructor(val key: String) {
  /**
   * An unregistered key throws IllegalStateException here; the IDE's registry throws
   * MissingResourceException.
   */
  fun asString(): String = Registry.values[key]
                           ?: System.getProperty(key)
                           ?: Host.registrations("com.intellij.registryKey").firstOrNull { it["key"] == key }?.get("defaultValue")
                           ?: error("Registry key $key is not registered")

  fun asBoolean(): Boolean = asString().toBoolean()
  fun asInteger(): Int = asString().toInt()

  fun setValue(value: String) {
    Registry.values[key] = value
    Host.listeners(RegistryValueListener::class.java.name).forEach { (it as RegistryValueListener).afterValueChanged(this) }
  }
}

interface RegistryValueListener {
  fun afterValueChanged(value: RegistryValue) {}
}

object Registry {
  internal val values = ConcurrentHashMap<String, String>()

  @JvmStatic fun get(key: String): RegistryValue = RegistryValue(key)
  @JvmStatic fun `is`(key: String): Boolean = get(key).asBoolean()
  @JvmStatic fun `is`(key: String, defaultValue: Boolean): Boolean =
    try { get(key).asBoolean() } catch (_: IllegalStateException) { defaultValue }
  @JvmStatic fun stringValue(key: String): String = get(key).asString()
  @JvmStatic fun intValue(key: String): Int = get(key).asInteger()
}

class RegistryManager private constructor() {
  fun `is`(key: String): Boolean = Registry.`is`(key)

  companion object {
    private val instance = RegistryManager()

    suspend fun getInstanceAsync(): RegistryManager = instance
  }
}
