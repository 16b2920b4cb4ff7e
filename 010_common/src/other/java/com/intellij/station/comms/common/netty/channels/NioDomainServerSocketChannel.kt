/*
 * Accepts Unix domain socket connections on a Netty NIO event loop and hands each accepted JDK
 * channel to the pipeline as a new NioDomainSocketChannel message. The no-arg constructor opens a
 * UNIX-family ServerSocketChannel that waits for OP_ACCEPT. doBind binds it with the config's
 * backlog, records the address and marks the channel active, so isActive and localAddress0 depend
 * on bind having run. On close, the socket file at the recorded path is deleted even if closing
 * the JDK channel throws. Connect and write operations are rejected.
 */
package com.intellij.station.comms.common.netty.channels

import io.netty.channel.Channel
import io.netty.channel.ChannelMetadata
import io.netty.channel.ChannelOutboundBuffer
import io.netty.channel.nio.AbstractNioMessageChannel
import java.net.SocketAddress
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.SelectableChannel
import java.nio.channels.SelectionKey
import java.nio.channels.ServerSocketChannel
import java.nio.channels.spi.SelectorProvider
import java.nio.file.Files

internal class NioDomainServerSocketChannel private constructor(
  parent: Channel?,
  ch: SelectableChannel,
  readInterestOp: Int,
) : AbstractNioMessageChannel(parent, ch, readInterestOp), DomainServerSocketChannel {

  /**
   * Create a new instance
   */
  constructor() : this(
    parent            = null,
    ch                = SelectorProvider.provider().openServerSocketChannel(StandardProtocolFamily.UNIX),
    readInterestOp    = SelectionKey.OP_ACCEPT,
  )

  /**
   * No disconnect support, and a default of 16 messages per read loop, so up to 16 connections can
   * be accepted per OP_ACCEPT wakeup.
   */
  private val metadata = ChannelMetadata(false, 16)

  private var local: UnixDomainSocketAddress? = null

  /**
   * Set only by doBind and cleared by doDisconnect; isActive also requires the JDK channel to be
   * open.
   */
  private var active = false

  private val config = NioDomainServerSocketChannelConfig(this, javaChannel())

  override fun localAddress(): UnixDomainSocketAddress? = super.localAddress() as? UnixDomainSocketAddress

  override fun remoteAddress(): UnixDomainSocketAddress? = super.remoteAddress() as? UnixDomainSocketAddress

  override fun config(): NioDomainServerSocketChannelConfig = config

  override fun isActive(): Boolean = isOpen && active

  override fun metadata(): ChannelMetadata = metadata

  override fun localAddress0(): SocketAddress? = local

  override fun remoteAddress0(): SocketAddress? = null

  override fun doBind(localAddress: SocketAddress) {
    // Smart cast: any other address type fails here with ClassCastException before anything is
    // bound or recorded.
    localAddress as UnixDomainSocketAddress
    javaChannel().bind(localAddress, config.backlog);
    local = localAddress;
    active = true;
  }

  override fun doDisconnect() {
    active = false
  }

  override fun doClose() {
    try {
      super.doClose()
      javaChannel().close()
    }
    finally {
      // Copied to a local val so the null check smart-casts; a channel that was never bound has no
      // socket file to delete.
      val local = local
      if (local != null) {
        val socketPath = local.path
        Files.deleteIfExists(socketPath)
      }
    }
  }

  override fun javaChannel(): ServerSocketChannel = super.javaChannel() as ServerSocketChannel

  /// Base class impl

  @Throws(Exception::class)
  override fun doConnect(remoteAddress: SocketAddress?, localAddress: SocketAddress?): Boolean {
    throw UnsupportedOperationException("Domain server socket channel doesn't support doConnect()")
  }

  @Throws(Exception::class)
  override fun doFinishConnect() {
    throw UnsupportedOperationException("Domain server socket channel doesn't support doFinishConnect()")
  }

  /**
   * Called by the NIO read loop when OP_ACCEPT fires and returns the number of messages added. A
   * non-blocking accept() yields null when no connection is pending, which gives 0 and ends the
   * loop.
   */
  override fun doReadMessages(buf: MutableList<Any>): Int {
    val ch = javaChannel().accept()

    try {
      if (ch != null) {
        buf.add(NioDomainSocketChannel(this, ch))
        return 1
      }
    }
    catch (t: Throwable) {
      try {
        ch!!.close()
      }
      catch (t1: Throwable) {
        // do nothing
      }
    }

    return 0
  }

  @Throws(Exception::class)
  override fun doWriteMessage(msg: Any?, `in`: ChannelOutboundBuffer?): Boolean {
    throw UnsupportedOperationException("Domain server socket channel doesn't support doWriteMessage()")
  }

}
