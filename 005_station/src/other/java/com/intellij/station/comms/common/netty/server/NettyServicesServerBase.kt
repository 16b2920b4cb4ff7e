/*
 * Starts an HTTP server on a Unix domain socket as soon as an instance is created; the socket path
 * comes from the host application, and the server runs in the given coroutine scope. A launched
 * coroutine binds the socket, restricts its file permissions on Linux, sets the running flag and
 * may link a second path to the socket, then suspends until the scope is cancelled. Each accepted
 * connection gets an HTTP codec, an aggregator that joins request parts into whole messages, and
 * its own RootHandler. Cancelling the scope closes the channel, stops the event loop and deletes
 * the socket and link files.
 */
package com.intellij.station.comms.common.netty.server

import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.netty.util.NettyThreadFactory
import com.intellij.station.comms.common.netty.util.awaitSuspend
import com.intellij.station.comms.common.utils.Logging.myLogger
import com.intellij.station.comms.common.utils.StationConstants
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelInitializer
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.nio.NioDomainSocketChannel
import io.netty.channel.socket.nio.NioServerDomainSocketChannel
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.logging.LogLevel
import io.netty.handler.logging.LoggingHandler
import io.netty.util.AttributeKey
import java.net.UnixDomainSocketAddress
import java.nio.channels.spi.SelectorProvider
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.slf4j.Logger

/**
 * Netty server for hosting services.
 *
 * Hosts server on unix domain socket with http processing pipeline
 */
internal class NettyServicesServerBase(
    internal val scope: CoroutineScope,
    internal val hostApplication: ServicesServerHostApplication
) {

    companion object {
        /**
         * This is 10 * 1024 * 1024 bytes, the largest message that each connection's
         * HttpObjectAggregator will build.
         */
        const val MAX_CONTENT_LENGTH_BYTES = 10485760 // 10MB
        private val logger: Logger = myLogger()

        /**
         * initChannel stores each connection's RootHandler under this channel attribute, so code
         * that holds only the channel can reach it.
         */
        val DEFAULT_HANDLER = AttributeKey.valueOf<ChannelHandler>("default.channel.handler")

        /**
         * This counter is shared by every instance and passed to each event loop's thread factory.
         */
        private val serversCounter = AtomicInteger()
    }

    /**
     * It becomes true only after bind succeeds, and false again when the bound channel's close
     * future completes.
     */
    private val runningStateFlow = MutableStateFlow(false)

    /**
     * Returns whether the server is running at any moment. Can be observed for changes.
     */
    val isRunning: StateFlow<Boolean> = runningStateFlow

    /**
     * Three NIO threads serve the listening socket and all accepted connections; the group is shut
     * down in the launched coroutine's finally block.
     */
    private val eventLoop = MultiThreadIoEventLoopGroup(3, NettyThreadFactory("Netty Station Server", serversCounter), NioIoHandler.newFactory(SelectorProvider.provider()))

    init {
        val endpoint = hostApplication.bindAddress
        val linkAddress = hostApplication.additionalLinkAddress
        // The socket file gets read, write and execute rights for its owner only.
        val permissions = PosixFilePermissions.fromString("rwx------")

        logger.info("Starting services server on ${endpoint.path}")
        // A socket file left from an earlier run is removed here, because binding a Unix domain
        // socket to an existing path fails.
        Files.deleteIfExists(endpoint.path)

        // Binding runs asynchronously and the constructor returns before the server is up, so
        // isRunning shows when it is ready.
        scope.launch {
            val bootstrap = ServerBootstrap()
                .group(eventLoop)
                .channel(NioServerDomainSocketChannel::class.java)
                .handler(LoggingHandler(NettyServicesServerBase::class.java, LogLevel.INFO))
                .childHandler(object : ChannelInitializer<NioDomainSocketChannel>() {
                    override fun initChannel(ch: NioDomainSocketChannel) {
                        val pipeline = ch.pipeline()

                        pipeline.addLast(HttpServerCodec())
                        pipeline.addLast(HttpObjectAggregator(NettyServicesServerBase.MAX_CONTENT_LENGTH_BYTES))

                        // A fresh RootHandler is made for every connection; it shares the server's
                        // scope and host application.
                        val defaultHandler = RootHandler(scope = scope, hostApplication = hostApplication)
                        pipeline.addLast(defaultHandler)
                        pipeline.channel().attr(DEFAULT_HANDLER).set(defaultHandler)
                    }
                })

            var channel: io.netty.channel.Channel? = null
            try {
                // If bind fails, the exception jumps straight to finally, channel stays null and
                // isRunning stays false.
                channel = bootstrap.bind(endpoint).awaitSuspend()

                if (StationConstants.isLinux()) {
                    try {
                        // Permissions are set after bind because the socket file exists only once
                        // the socket is bound.
                        Files.setPosixFilePermissions(endpoint.path, permissions)
                    } catch (ex: UnsupportedOperationException) {
                        logger.debug("POSIX permissions are not supported", ex)
                    } catch (ex: Exception) {
                        // If the coroutine was cancelled meanwhile, this rethrows, so cancellation
                        // is not logged as a permission error.
                        ensureActive()
                        logger.error("Unable to set station socket permissions:", ex)
                    }
                }
                logger.info("Services server started")
                runningStateFlow.value = true
                // The listener fires on any close of the channel, so isRunning follows the channel
                // rather than the coroutine.
                channel.closeFuture().addListener {
                    logger.info("Services server shut down")
                    runningStateFlow.value = false
                }
                if (linkAddress != null) {
                    try {
                        // Any file already at the link path is replaced; if linking fails, the
                        // error is only logged and the server keeps running.
                        Files.deleteIfExists(linkAddress.path)
                        Files.createSymbolicLink(linkAddress.path, endpoint.path)
                    }catch(ex:Exception) {
                        logger.warn("Unable to create link ${linkAddress.path} -> ${endpoint.path}", ex)
                    }
                }

                // wait until scope is cancelled
                awaitCancellation()
            } finally {
                logger.info("Shutting down services server")
                // channel is null when bind failed, so only a bound channel gets closed.
                channel?.close()
                // Netty's await blocks the current thread, without suspending, until the group has
                // terminated.
                eventLoop.shutdownGracefully().await()
                // The socket and link files are deleted last, once the event loop has stopped.
                Files.deleteIfExists(endpoint.path)
                linkAddress?.let {
                    Files.deleteIfExists(it.path)
                }
            }
        }
    }
}
