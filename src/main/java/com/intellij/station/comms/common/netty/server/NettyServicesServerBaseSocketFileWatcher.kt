/*
 * Receives the server's running state and, once it is true, loops until cancelled in the caller's
 * coroutine. Each minute it updates the socket file's modification time. A missing file makes it
 * emit on serverAttemptFlow to start another server attempt, and other IO errors are only logged.
 */
package com.intellij.station.comms.common.netty.server

import java.io.FileNotFoundException
import java.io.IOException
import java.net.UnixDomainSocketAddress
import java.nio.file.NoSuchFileException
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.delay

/**
 * While the server runs, touches its socket file every minute and restarts the server when the
 * file has disappeared.
 */
internal class NettyServicesServerBaseSocketFileWatcher(
  private val endpoint: UnixDomainSocketAddress,
  private val server: NettyServicesServerBase,
) : suspend (Boolean) -> Unit {
  override suspend fun invoke(running: Boolean) {
    // A false state returns at once and starts no loop.
    if (!running) return

    while (true) {
      delay(1.minutes)

      try {
        NettyServicesServerBase.bumpModificationTime(endpoint.path)
      }
      catch (ex: IOException) {
        // Only a missing file triggers a restart. The loop continues in both branches, so the
        // check is repeated a minute later.
        if (ex is NoSuchFileException || ex is FileNotFoundException) {
          NettyServicesServerBase.logger.warn("Station server socket file at ${endpoint.path} not found, will restart server")
          server.serverAttemptFlow.emit(Unit)
        }
        else {
          NettyServicesServerBase.logger.error("Unexpected IO error watching station server socket file at ${endpoint.path}", ex)
        }
      }
    }
  }
}
