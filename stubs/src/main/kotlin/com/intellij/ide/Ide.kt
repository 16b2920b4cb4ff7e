// Stand-in for the IDE host's startup listener, protocol handling and core messages.
package com.intellij.ide

import standin.host.Host
import java.text.MessageFormat

interface ApplicationInitializedListener {
  suspend fun execute()
}

class CliResult(private val exitCode: Int, private val message: String?) {
  fun exitCode(): Int = exitCode
  fun message(): String? = message
}

object CommandLineProcessor {
  /** Prints the link; a jetbrains:// link is taken as handled, any other scheme is refused. */
  @JvmStatic
  suspend fun processProtocolCommand(rawUri: String): CliResult {
    Host.println("protocol command: $rawUri")
    return if (rawUri.startsWith("jetbrains://")) CliResult(0, null) else CliResult(1, "Unsupported link: $rawUri")
  }
}

object IdeCoreBundle {
  private val messages = mapOf("progress.download.0.title" to "Downloading {0}")

  @JvmStatic
  fun message(key: String, vararg params: Any): String = MessageFormat.format(messages[key] ?: key, *params)
}
