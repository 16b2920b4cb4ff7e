// Stand-in for the IDE host's application messages.
package com.intellij.openapi.application

import java.text.MessageFormat

object ApplicationBundle {
  /**
   * Holds only command.exit, unlike the IDE bundle; any other key comes back as its own text.
   */
  private val messages = mapOf("command.exit" to "Exit")

  @JvmStatic
  fun message(key: String, vararg params: Any): String = MessageFormat.format(messages[key] ?: key, *params)
}
