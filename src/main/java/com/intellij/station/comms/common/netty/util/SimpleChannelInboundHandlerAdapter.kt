/*
 * Exposes Netty's channelRead0 hook as messageReceived for subclasses; both constructors pass
 * straight to SimpleChannelInboundHandler, which filters by message type and may auto-release.
 */
package com.intellij.station.comms.common.netty.util

import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler

abstract class SimpleChannelInboundHandlerAdapter<T> : SimpleChannelInboundHandler<T> {
    constructor(clazz: Class<T>, autoRelease: Boolean) : super(clazz, autoRelease)
    constructor() : super()

    override fun channelRead0(ctx: ChannelHandlerContext, msg: T) {
        messageReceived(ctx, msg)
    }

    protected abstract fun messageReceived(ctx: ChannelHandlerContext, msg: T)
}
