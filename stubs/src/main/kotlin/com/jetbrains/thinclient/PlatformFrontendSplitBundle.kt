// Stand-in for the thin client's messages.
package com.jetbrains.thinclient

import java.text.MessageFormat

object PlatformFrontendSplitBundle {
  /**
   * Only these two messages exist here, unlike the host's full bundle.
   */
  private val messages = mapOf(
    "jetbrains.client.tm" to "JetBrains Client",
    "message.waiting.for.host.unattended" to "Waiting for the host\u2026",
  )

  @JvmStatic
  fun message(key: String, vararg params: Any): String = MessageFormat.format(messages[key] ?: key, *params)
}
