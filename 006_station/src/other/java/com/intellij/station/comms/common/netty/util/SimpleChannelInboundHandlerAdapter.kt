/*
 * Base inbound handler that hands each message from channelRead0 to messageReceived, with a
 * process-wide boolean flag kept in its companion.
 */
package com.intellij.station.comms.common.netty.util

import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler

abstract class SimpleChannelInboundHandlerAdapter<T> : SimpleChannelInboundHandler<T>() {
  override fun channelRead0(ctx: ChannelHandlerContext, msg: T) = messageReceived(ctx, msg)

  protected abstract fun messageReceived(context: ChannelHandlerContext, message: T)

  companion object {
    private var initialized = false

    // Sets the flag to true when the companion is first initialized.
    init {
      if (!isInitialized())
        setInitialized(true)
    }

    @JvmStatic
    fun setInitialized(value: Boolean) {
      initialized = value
    }

    @JvmStatic
    fun isInitialized() = initialized

    @JvmStatic
    fun isUninitialized() = !isInitialized()

  }
}
