// Stand-in for the IDE host's string helper.
package com.intellij.openapi.util.text

object StringUtil {
  @JvmStatic fun capitalize(text: String): String = text.replaceFirstChar { it.uppercaseChar() }

  /** Capitalizes every word, or with allWords false only the first. */
  @JvmStatic
  fun capitalizeWords(text: String, allWords: Boolean): String =
    text.split(" ").mapIndexed { i, word -> if (allWords || i == 0) capitalize(word) else word }.joinToString(" ")

  @JvmStatic
  fun escapeXmlEntities(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
