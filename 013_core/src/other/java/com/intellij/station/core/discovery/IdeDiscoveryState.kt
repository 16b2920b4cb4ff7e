/*
 * State machine for the IDE side of discovery: each state's apply takes an incoming message, may
 * send a reply through the response callback, and returns the next state. Uninitialized answers
 * Init with an IdeHello and moves to Announced. Announced then moves to Connected or Failed
 * depending on the station's reply. Connected and Failed handle no further messages.
 */
package com.intellij.station.core.discovery

import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.station.comms.common.discovery.DiscoveryMessage
import com.intellij.station.comms.common.discovery.DiscoveryState
import com.intellij.station.comms.common.discovery.Failure
import com.intellij.station.comms.common.discovery.IdeHello
import com.intellij.station.comms.common.discovery.Init
import com.intellij.station.comms.common.discovery.IntellijToolInformation
import com.intellij.station.comms.common.discovery.StationHello
import com.intellij.station.comms.common.discovery.Success
import com.intellij.station.core.IdeServicesHostApplication
import org.jetbrains.ide.BuiltInServerManager
import java.util.UUID

sealed class IdeDiscoveryState : DiscoveryState {
  companion object {
    private val logger = thisLogger()
  }

  abstract override fun apply(
    event: DiscoveryMessage,
    response: (DiscoveryMessage) -> Unit,
  ): IdeDiscoveryState

  /**
   * Shared fallback for unexpected messages: it logs a warning, sends no reply and keeps the
   * current state.
   */
  fun unknown(message: DiscoveryMessage): IdeDiscoveryState {
    logger.warn("Unknown discovery message: $message in state $this")

    return this
  }

  data class Uninitialized(
    val ideId: String,
  ) : IdeDiscoveryState() {
    override fun apply(
      event: DiscoveryMessage,
      response: (DiscoveryMessage) -> Unit,
    ): IdeDiscoveryState {
      return when (event) {
        is Init -> {
          val appInfo = ApplicationInfo.getInstance()
          val pid: Long = ProcessHandle.current().pid()
          val server = BuiltInServerManager.getInstance()

          // System properties are JVM-wide, so after the first Init every later one in this
          // process sends the same token; a blank value is treated as absent.
          val notificationGroupUuidProps = "toolbox.notification.token"

          // Reuse the token from the system property, or create and store a new one
          val uuid = System.getProperty(notificationGroupUuidProps)
            ?.takeIf(String::isNotBlank)
            ?: UUID.randomUUID().toString().also {
              System.setProperty(notificationGroupUuidProps, it)
            }

          response(
            IdeHello(
              "v1",
              ideId,
              appInfo.build.productCode,
              appInfo.build.asStringWithoutProductCode(),
              pid,
              IdeServicesHostApplication.bindAddress.path.toString(),
              IdeServicesHostApplication.knownEndpoints,
              IntellijToolInformation(
                server.port,
                uuid,
                PathManager.getHomePath()
              )
            )
          )

          Announced
        }

        else -> unknown(event)
      }
    }
  }

  data object Announced : IdeDiscoveryState() {
    override fun apply(
      event: DiscoveryMessage,
      response: (DiscoveryMessage) -> Unit,
    ): IdeDiscoveryState {
      return when (event) {
        is StationHello -> if (event.helloVersion == "v1") {
          response(Success)

          Connected(event)
        } else {
          val reason = "Version mismatch"

          response(Failure(reason))

          Failed(reason)
        }

        is Failure -> {
          Failed("Station failure ${event.error}")
        }

        else -> unknown(event)
      }
    }
  }

  data class Connected(
    val hello: StationHello,
  ) : IdeDiscoveryState() {
    override fun apply(
      event: DiscoveryMessage,
      response: (DiscoveryMessage) -> Unit,
    ) = unknown(event)
  }

  data class Failed(
    val reason: String,
  ) : IdeDiscoveryState() {
    /**
     * Logging in init means every construction, including copy(), writes the warning.
     */
    init {
      logger.warn("Ide discovery failed: $reason")
    }

    override fun apply(
      event: DiscoveryMessage,
      response: (DiscoveryMessage) -> Unit,
    ) = unknown(event)
  }
}
