// Stand-in for the IDE host's extension points, read from plugin.xml.
package com.intellij.openapi.extensions

import kotlinx.coroutines.CoroutineScope
import standin.host.Host

class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T> get() = Host.extensions(name) as List<T>

  /**
   * An exception from the predicate propagates here, whereas the IDE logs it and moves on.
   */
  fun findFirstSafe(predicate: (T) -> Boolean): T? = extensionList.firstOrNull(predicate)

  /** The stand-in never loads or unloads plug-ins, so the extension set never changes. */
  fun addChangeListener(coroutineScope: CoroutineScope, listener: Runnable) {}
}

data class PluginId private constructor(val idString: String) {
  companion object {
    @JvmStatic fun getId(idString: String): PluginId = PluginId(idString)
  }
}

/** Base of extension beans whose instance is created from a class named in plugin.xml. */
abstract class BaseKeyedLazyInstance<T : Any> {
  protected abstract fun getImplementationClassName(): String

  @Suppress("UNCHECKED_CAST")
  val instance: T by lazy { Host.instantiate(Class.forName(getImplementationClassName())) as T }
}

@Target(AnnotationTarget.FIELD)
annotation class RequiredElement
