// Stand-in for the IDE host's message bundle: reads a properties resource and fills its placeholders.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

open class DynamicBundle(private val bundleClass: Class<*>, private val pathToBundle: String) {
  /**
   * Always Locale.ROOT here; IntelliJ's DynamicBundle follows the IDE's language.
   */
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(pathToBundle, java.util.Locale.ROOT, bundleClass.classLoader) }

  fun getMessage(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
