// Stand-in for the IDE host's string helper.
package com.intellij.openapi.util.text

object StringUtil {
  @JvmStatic fun capitalize(text: String): String = text.replaceFirstChar { it.uppercaseChar() }
}
