/*
 * Runs a Netty server on a Unix domain socket for as long as the given coroutine scope lives, and
 * rebinds it when its socket file disappears. Construction removes any stale socket file and then
 * launches three coroutines. The first shuts the event loop down when the scope is cancelled. The
 * second binds the server each time serverAttemptFlow emits, and the third, while runningStateFlow
 * is true, touches the socket file every minute and emits a new attempt if the file is gone.
 * runningStateFlow goes true after a successful bind and false when the channel closes.
 */
package com.intellij.station.comms.common.netty.server

import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.netty.util.NettyThreadFactory
import com.intellij.station.comms.common.netty.util.awaitSuspend
import com.intellij.station.comms.common.utils.Logging.myLogger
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
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.channels.spi.SelectorProvider
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.deleteIfExists
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting
import org.slf4j.Logger

class NettyServicesServerBase(
  internal val scope: CoroutineScope,
  internal val hostApplication: ServicesServerHostApplication,
) {
  companion object {
    internal val logger: Logger = myLogger()

    const val MAX_CONTENT_LENGTH_BYTES: Int = 10 * 1024 * 1024

    val DEFAULT_HANDLER: AttributeKey<ChannelHandler> = AttributeKey.valueOf("default.channel.handler")

    /**
     * setLastModified reports failure only through its ignored return value, so the existence
     * check afterwards is what turns a missing file into the NoSuchFileException the watcher
     * reacts to.
     */
    @VisibleForTesting
    fun bumpModificationTime(path: Path) {
      path.toFile().setLastModified(System.currentTimeMillis())

      if (!Files.exists(path)) {
        throw NoSuchFileException(path.toString())
      }
    }

    /**
     * Shared by every instance and handed to each event loop's thread factory.
     */
    private val serversCounter = AtomicInteger()
  }

  internal val runningStateFlow: MutableStateFlow<Boolean> = MutableStateFlow(false)

  /**
   * The replay slot makes the initial tryEmit succeed, so the collector launched in init receives
   * a value at once and binds the first time without any outside trigger.
   */
  internal val serverAttemptFlow: MutableSharedFlow<Unit> = MutableSharedFlow<Unit>(replay = 1).apply { tryEmit(Unit) }

  private val isRunning: StateFlow<Boolean> = runningStateFlow

  fun isRunning(): StateFlow<Boolean> = isRunning

  /**
   * Three threads serve both the listening channel and its accepted children; they are released
   * only by the cancellation coroutine below.
   */
  internal val eventLoop: MultiThreadIoEventLoopGroup = MultiThreadIoEventLoopGroup(
    3,
    NettyThreadFactory("Netty Station Server", serversCounter),
    NioIoHandler.newFactory(SelectorProvider.provider())
  )

  init {
    val bindAddress = hostApplication.bindAddress
    val additionalLinkAddress = hostApplication.additionalLinkAddress
    val posixFilePermissions = PosixFilePermissions.fromString("rwx------")
    logger.info("Starting services server on ${bindAddress.path}")

    // Binding a domain socket fails if its path already exists, so a file left from a previous run
    // is removed first.
    bindAddress.path.deleteIfExists()

    // Shut the event loop down once the scope is cancelled
    scope.launch {
      try {
        awaitCancellation()
      }
      finally {
        eventLoop.shutdownGracefully().await()
      }
    }

    // Every emission of serverAttemptFlow (re)starts the server
    scope.launch {
      // collectLatest cancels the previous block, which is suspended at awaitCancellation, so its
      // finally closes the old channel and deletes the files before the new bind.
      serverAttemptFlow.collectLatest {
        var ch: Channel? = null
        try {
          val bootstrap = ServerBootstrap()
            .group(eventLoop)
            .channel(NioServerDomainSocketChannel::class.java)
            .handler(LoggingHandler(NettyServicesServerBase::class.java, LogLevel.INFO))
            .childHandler(ChildHandler(this@NettyServicesServerBase))

          // ch stays null if bind throws, so the finally then only deletes files.
          ch = bootstrap.bind(bindAddress).awaitSuspend()

          if (StationConstants.isLinux()) {
            try {
              // rwx------ limits access to the socket file to its owner.
              Files.setPosixFilePermissions(bindAddress.path, posixFilePermissions)
            }
            catch (un: UnsupportedOperationException) {
              logger.debug("POSIX permissions are not supported", un)
            }
            catch (ex: Exception) {
              // Throws if the coroutine was cancelled meanwhile, so a cancellation is not logged
              // as an error.
              currentCoroutineContext().ensureActive()
              logger.error("Unable to set station socket permissions:", ex)
            }
          }
          logger.info("Services server started")
          runningStateFlow.value = true

          // Fires on any close, including the one in finally, which turns the flag false and stops
          // the watcher loop.
          ch.closeFuture().addListener {
            logger.info("Services server shut down")
            runningStateFlow.value = false
          }

          if (additionalLinkAddress != null) {
            try {
              // createSymbolicLink fails if the link path exists, hence the delete first.
              additionalLinkAddress.path.deleteIfExists()
              Files.createSymbolicLink(additionalLinkAddress.path, bindAddress.path)
            }
            catch (ex: Exception) {
              logger.warn("Unable to create link ${additionalLinkAddress.path} -> ${bindAddress.path}", ex)
            }
          }

          // Keeps the server up until a new attempt or scope cancellation.
          awaitCancellation()
        }
        finally {
          logger.info("Shutting down services server")
          ch?.close()
          bindAddress.path.deleteIfExists()
          additionalLinkAddress?.let { it.path.deleteIfExists() }
        }
      }
    }

    // While running, touch the socket file every minute and restart the server if it has disappeared
    scope.launch {
      runningStateFlow.collectLatest {
        // A false value cancels the previous loop through collectLatest and starts no new one.
        if (!it) return@collectLatest

        while (true) {
          delay(1.minutes)

          try {
            bumpModificationTime(bindAddress.path)
          }
          catch (ex: IOException) {
            // Other IO errors are logged only, and watching continues.
            if (ex is NoSuchFileException || ex is FileNotFoundException) {
              logger.warn("Station server socket file at ${bindAddress.path} not found, will restart server")

              // Makes the bind collector tear down the current server and bind again.
              serverAttemptFlow.emit(Unit)
            }
            else {
              logger.error("Unexpected IO error watching station server socket file at ${bindAddress.path}", ex)
            }
          }
        }
      }
    }
  }
}
