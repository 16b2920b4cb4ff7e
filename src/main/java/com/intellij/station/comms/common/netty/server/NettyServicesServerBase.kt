/*
 * Runs a Netty server on a Unix domain socket at the host application's bind address, with its
 * lifetime tied to the given coroutine scope. Construction deletes any stale socket file and then
 * launches three coroutines: one shuts the event loop down when the scope is cancelled, one binds
 * the server on each emission of serverAttemptFlow, and one hands running-state changes to a
 * socket file watcher. A bind attempt sets runningStateFlow to true, and the channel's close
 * listener sets it back to false; cancelling the attempt closes the channel and deletes the socket
 * and link files.
 */
package com.intellij.station.comms.common.netty.server

import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.netty.util.NettyThreadFactory
import com.intellij.station.comms.common.netty.util.awaitSuspend
import com.intellij.station.comms.common.utils.StationConstants

import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelHandler
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.nio.NioServerDomainSocketChannel
import io.netty.handler.logging.LogLevel
import io.netty.handler.logging.LoggingHandler
import io.netty.util.AttributeKey

import java.nio.channels.spi.SelectorProvider
import java.nio.file.AccessDeniedException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest

import org.jetbrains.annotations.VisibleForTesting
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class NettyServicesServerBase(
  internal val scope: CoroutineScope,
  internal val hostApplication: ServicesServerHostApplication,
) {
  companion object {
    const val MAX_CONTENT_LENGTH_BYTES = 10 * 1024 * 1024

    internal val logger: Logger = LoggerFactory.getLogger(Companion::class.java)

    val DEFAULT_HANDLER: AttributeKey<ChannelHandler> = AttributeKey.valueOf("default.channel.handler")

    private val serversCounter = AtomicInteger()

    @VisibleForTesting
    fun bumpModificationTime(path: Path) {
      val file = path.toFile()
      file.setLastModified(System.currentTimeMillis())
      if (!Files.exists(path)) {
        throw NoSuchFileException(path.toString())
      }
    }
  }

  internal val runningStateFlow = MutableStateFlow(false)
  /**
   * Replay of 1, seeded with one Unit, makes the collector start a bind attempt as soon as it
   * subscribes. Each later emission restarts the server.
   */
  internal val serverAttemptFlow = MutableSharedFlow<Unit>(replay = 1).apply { tryEmit(Unit) }

  val isRunning: StateFlow<Boolean> = runningStateFlow

  /**
   * Three I/O threads are shared by the server channel and every accepted child. The counter
   * shared by all instances numbers the thread names.
   */
  internal val eventLoop: MultiThreadIoEventLoopGroup = MultiThreadIoEventLoopGroup(3, NettyThreadFactory(
    "Netty Station Server", serversCounter), NioIoHandler.newFactory(SelectorProvider.provider()))

  init {
    val endpoint = hostApplication.bindAddress
    val linkAddress = hostApplication.additionalLinkAddress
    val permissions = PosixFilePermissions.fromString("rwx------")

    logger.info("Starting services server on ${endpoint.path}")

    // A leftover file at the socket path would block the bind.
    Files.deleteIfExists(endpoint.path)

    // terminate event loop group on shutdown
    scope.launch {
      try {
        awaitCancellation()
      } finally {
        eventLoop.shutdownGracefully().await()
      }
    }

    // serve attempts
    scope.launch {
      // collectLatest cancels the running attempt and waits for it to finish before starting the
      // next one. Its finally block therefore closes the old channel and deletes the socket files
      // before the path is bound again.
      serverAttemptFlow.collectLatest {
        var channel: Channel? = null
        try {
          val b = ServerBootstrap().group(eventLoop)
            .channel(NioServerDomainSocketChannel::class.java)
            .handler(LoggingHandler(NettyServicesServerBase::class.java, LogLevel.INFO))
            .childHandler(NettyServicesServerBaseChannelInitializer(this@NettyServicesServerBase))

          // The channel is assigned before the later steps, so the finally block can still close
          // it if one of them throws.
          channel = b.bind(endpoint).awaitSuspend()

          if (StationConstants.isLinux) {
            try {
              Files.setPosixFilePermissions(endpoint.path, permissions)
            }
            catch (ex: UnsupportedOperationException) {
              // POSIX permission is not supported on some systems
              logger.debug("POSIX permissions are not supported", ex)
            }
            catch (ex: Exception) {
              // Rethrows if the scope was cancelled during the permission change, so a shutdown is
              // not logged as an error.
              currentCoroutineContext().ensureActive()
              logger.error("Unable to set station socket permissions:", ex)
            }
          }

          logger.info("Services server started")
          runningStateFlow.value = true
          // Fires when the channel closes for any reason, not only on cancellation.
          channel.closeFuture().addListener {
            logger.info("Services server shut down")
            runningStateFlow.value = false
          }

          // create additional symlink
          if (linkAddress != null) {
            try {
              // createSymbolicLink fails if the link path already exists. A failure here is only
              // logged, and the server keeps running.
              Files.deleteIfExists(linkAddress.path)
              Files.createSymbolicLink(linkAddress.path, endpoint.path)
            }
            catch (ex: Exception) {
              logger.warn("Unable to create link ${linkAddress.path} -> ${endpoint.path}", ex)
            }
          }

          // Keeps this attempt alive until the next emission or scope cancellation.
          awaitCancellation()
        }
        finally {
          logger.info("Shutting down services server")
          channel?.close()

          deleteSocketFileSafe(endpoint.path)
          if (linkAddress != null) {
            deleteSocketFileSafe(linkAddress.path)
          }
        }
      }
    }

    // react to running state changes
    scope.launch {
      // Each running-state change cancels the watcher's previous run before the new value is
      // handled.
      runningStateFlow.collectLatest(NettyServicesServerBaseSocketFileWatcher(endpoint, this@NettyServicesServerBase))
    }
  }

  /**
   * Only AccessDeniedException is swallowed. Other I/O errors reach the caller.
   */
  internal fun deleteSocketFileSafe(path: Path) {
    try {
      Files.deleteIfExists(path)
    }
    catch (e: AccessDeniedException) {
      logger.info("Got access denied exception while deleting socket file $path, ignoring")
    }
  }

}
