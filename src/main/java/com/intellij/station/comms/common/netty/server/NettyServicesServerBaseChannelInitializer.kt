/*
 * Builds the Netty pipeline for each accepted Unix domain socket connection: HTTP decoding, then
 * joining of chunked messages into full ones, then a fresh RootHandler bound to the server's scope
 * and host application.
 */
package com.intellij.station.comms.common.netty.server

import io.netty.channel.ChannelInitializer
import io.netty.channel.socket.nio.NioDomainSocketChannel
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpServerCodec

/**
 * Sets up the pipeline of each accepted connection: HTTP codec, aggregation and the root handler.
 */
internal class NettyServicesServerBaseChannelInitializer(
  private val server: NettyServicesServerBase,
) : ChannelInitializer<NioDomainSocketChannel>() {
  override fun initChannel(ch: NioDomainSocketChannel) {
    val pipeline = ch.pipeline()
    pipeline.addLast(HttpServerCodec())
    // Bodies larger than MAX_CONTENT_LENGTH_BYTES are rejected by the aggregator and never reach
    // RootHandler.
    pipeline.addLast(HttpObjectAggregator(NettyServicesServerBase.MAX_CONTENT_LENGTH_BYTES))
    val defaultHandler = RootHandler(scope = server.scope, hostApplication = server.hostApplication)
    pipeline.addLast(defaultHandler)
    // Also stored on the channel under DEFAULT_HANDLER, so code holding only the channel can find
    // it.
    pipeline.channel().attr(NettyServicesServerBase.DEFAULT_HANDLER).set(defaultHandler)
  }
}
