/*
 * Runs an HTTP server over a Unix domain socket, starting it from the constructor in a coroutine
 * launched on the given scope and reporting through isRunning whether the socket is bound. Each
 * accepted connection gets its own pipeline: an HTTP codec, an aggregator that builds full
 * requests up to 10 MiB, and a new RootHandler that is also stored in the channel attribute
 * DEFAULT_HANDLER. The server stays up until the scope is cancelled. It then closes the channel,
 * shuts down both event loop groups and deletes the socket file.
 */
package com.intellij.station.comms.common.netty.server

import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.netty.channels.NioDomainServerSocketChannel
import com.intellij.station.comms.common.netty.channels.NioDomainSocketChannel
import com.intellij.station.comms.common.netty.util.awaitSuspend
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelInitializer
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.logging.LogLevel
import io.netty.handler.logging.LoggingHandler
import io.netty.util.AttributeKey
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class NettyServicesServerBase internal constructor(
  private val scope: CoroutineScope,
  private val hostApplication: ServicesServerHostApplication,
) {
  companion object {
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, the largest request body HttpObjectAggregator will
     * assemble into one full request.
     */
    const val MAX_CONTENT_LENGTH_BYTES = 10 * 1024 * 1024
    private val logger: Logger = LoggerFactory.getLogger(Companion::class.java)
    /**
     * Each child channel keeps its own RootHandler under this key, so code holding only the
     * channel can reach that handler.
     */
    val DEFAULT_HANDLER: AttributeKey<ChannelHandler> = AttributeKey.valueOf("default.channel.handler")
  }

  /**
   * Stays false until the bind completes, and goes back to false when the server channel's close
   * future fires.
   */
  private val runningStateFlow = MutableStateFlow(false)
  val isRunning: StateFlow<Boolean> = runningStateFlow


  /**
   * Accepts connections, while childrenEventGroup serves the accepted channels; both are shut down
   * only in the finally block below.
   */
  private val parentEventGroup = NioEventLoopGroup()
  private val childrenEventGroup = NioEventLoopGroup()

  init {
    val address = hostApplication.bindAddress
    logger.info("Starting services server on ${address.path}")
    // Binding a domain socket fails if a file already exists at its path, so any socket file left
    // from an earlier run is removed first.
    Files.deleteIfExists(address.path)
    scope.launch {
      val bootstrap = ServerBootstrap()
        .group(parentEventGroup, childrenEventGroup)
        .channel(NioDomainServerSocketChannel::class.java)
        .handler(LoggingHandler(NettyServicesServerBase::class.java, LogLevel.INFO))
        .childHandler(object : ChannelInitializer<NioDomainSocketChannel>() {
          override fun initChannel(ch: NioDomainSocketChannel) {
            val pipeline = ch.pipeline()
            pipeline.addLast(HttpServerCodec())
            pipeline.addLast(HttpObjectAggregator(MAX_CONTENT_LENGTH_BYTES))
            // A new instance is made per connection rather than one being shared across channels.
            val defaultHandler = RootHandler(scope, hostApplication)
            pipeline.addLast(defaultHandler)
            pipeline.channel().attr(DEFAULT_HANDLER).set(defaultHandler)
          }
        })

      // Suspends until the bind future completes; isRunning is set only after that.
      val channel = bootstrap.bind(address).awaitSuspend()
      logger.info("Services server started")
      runningStateFlow.value = true
      // The listener also runs when the channel closes for reasons other than scope cancellation.
      channel.closeFuture()
        .addListener {
          logger.info("Services server shut down")
          runningStateFlow.value = false
        }
      try {
        // Keeps the coroutine alive until the scope is cancelled, which triggers the cleanup.
        awaitCancellation()
      }
      finally {
        logger.info("Shutting down services server")
        channel.close()
        parentEventGroup.shutdownGracefully()
        childrenEventGroup.shutdownGracefully()
        Files.deleteIfExists(address.path)
      }
    }
  }
}
