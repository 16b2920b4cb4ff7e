/*
 * Carries bytes over one Unix domain socket connection on a Netty NIO event loop. The channel is
 * either opened unconnected by the no-arg constructor or wraps a channel accepted by the server
 * channel. Reads and writes move bytes directly between ByteBufs and the JDK SocketChannel, and
 * connecting follows Netty's non-blocking pattern: connect, then finishConnect once OP_CONNECT
 * fires. Each half-close call is moved onto the event loop. Output shutdown goes through the
 * unsafe, which calls doShutdownOutput, and shutdown() chains output and then input shutdown into
 * one promise.
 */
package com.intellij.station.comms.common.netty.channels

import io.netty.buffer.ByteBuf
import io.netty.channel.AbstractChannel
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelPromise
import io.netty.channel.FileRegion
import io.netty.channel.nio.AbstractNioByteChannel
import java.net.SocketAddress
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.SelectableChannel
import java.nio.channels.SelectionKey
import java.nio.channels.SocketChannel
import java.nio.channels.spi.SelectorProvider

internal class NioDomainSocketChannel : AbstractNioByteChannel, DomainSocketChannel {

  /**
   * Create a new instance which is not connected to a remote peer.
   */
  constructor()
    : this(
    null,
    SelectorProvider.provider().openSocketChannel(StandardProtocolFamily.UNIX)
  )

  /**
   * Create a new instance
   *
   * @param parent    the [Channel] which created this instance or `null` if it was created by the user
   * @param ch        the [java.nio.channels.Channel] which will be used
   */
  constructor(parent: DomainServerSocketChannel?, ch: SelectableChannel) : super(parent, ch)

  /**
   * Initialised after the super constructor has stored the JDK channel, so javaChannel() already
   * returns it here.
   */
  private val config = NioDomainSocketChannelConfig(this, javaChannel()!!)

  override fun javaChannel(): SocketChannel {
    return super.javaChannel() as SocketChannel
  }

  /**
   * Only meaningful for channels created by the server's accept; a user-created channel has a null
   * parent, and the non-null cast then throws.
   */
  override fun parent(): DomainServerSocketChannel = super.parent() as DomainServerSocketChannel

  override fun localAddress(): UnixDomainSocketAddress? = super.localAddress() as? UnixDomainSocketAddress

  override fun doClose() {
    super.doClose()
    javaChannel().close()
  }

  override fun remoteAddress(): UnixDomainSocketAddress? = super.remoteAddress() as? UnixDomainSocketAddress

  override fun localAddress0(): SocketAddress {
    return javaChannel()!!.localAddress
  }

  override fun remoteAddress0(): SocketAddress {
    return javaChannel()!!.remoteAddress
  }

  @Throws(Exception::class)
  override fun doBind(localAddress: SocketAddress?) {
    javaChannel()!!.bind(localAddress)
  }

  @Throws(Exception::class)
  override fun doDisconnect() {
    super.doClose()
  }

  @Throws(Exception::class)
  override fun doConnect(remoteAddress: SocketAddress?, localAddress: SocketAddress?): Boolean {
    // Binding first makes the connection originate from the given local address; this happens
    // outside the try, so a bind failure does not reach the close below.
    if (localAddress != null) {
      bind(localAddress)
    }

    var success = false
    try {
      // A false result means the non-blocking handshake is still pending, so interest switches to
      // OP_CONNECT and the event loop later calls doFinishConnect.
      val connected = javaChannel()!!.connect(remoteAddress)
      if (!connected) {
        selectionKey()!!.interestOps(SelectionKey.OP_CONNECT)
      }
      success = true
      return connected
    }
    finally {
      // An exception from connect or interestOps closes the channel before it propagates, while a
      // pending connect leaves it open.
      if (!success) {
        doClose()
      }
    }
  }

  @Throws(Exception::class)
  override fun doFinishConnect() {
    val finishConnect = javaChannel()!!.finishConnect()
    assert(finishConnect)
  }

  @Throws(Exception::class)
  override fun shutdownInput(): ChannelFuture {
    val promise = newPromise()
    return shutdownInput(promise)
  }

  override fun shutdownInput(promise: ChannelPromise): ChannelFuture {
    val loop = eventLoop()

    // Runs immediately on the event loop thread and is scheduled there otherwise. The same promise
    // is returned in both cases and may complete later.
    if (loop.inEventLoop()) {
      shutDownInput0(promise)
    }
    else {
      loop.execute {
        shutDownInput0(promise)
      }
    }
    return promise
  }

  /**
   * Errors from the JDK shutdownInput are reported through the promise instead of being thrown to
   * the caller.
   */
  private fun shutDownInput0(promise: ChannelPromise): ChannelFuture {
    try {
      javaChannel()!!.shutdownInput()
      promise.setSuccess()
    }
    catch (t: Throwable) {
      promise.setFailure(t)
    }
    return promise;
  }

  override fun isOutputShutdown(): Boolean {
    TODO("Not yet implemented")
  }

  override fun shutdownOutput(): ChannelFuture {
    val promise = newPromise()
    return shutdownOutput(promise)
  }

  override fun shutdownOutput(promise: ChannelPromise): ChannelFuture {
    val loop = eventLoop()

    if (loop.inEventLoop()) {
      (unsafe() as AbstractChannel.AbstractUnsafe).shutdownOutput(promise)
    }
    else {
      loop.execute {
        (unsafe() as AbstractChannel.AbstractUnsafe).shutdownOutput(promise)
      }
    }
    return promise
  }

  /**
   * Called by the unsafe's shutdownOutput; without it the base class closes the whole channel.
   */
  @Throws(Exception::class)
  override fun doShutdownOutput() {
    javaChannel().shutdownOutput()
  }

  override fun isShutdown(): Boolean {
    TODO("Not yet implemented")
  }

  override fun shutdown(): ChannelFuture {
    val promise = newPromise()
    return shutdown(promise)
  }

  /**
   * Shuts output down first, then input, and completes the promise only after both are done. For
   * example, if output succeeds and input fails, the promise fails with the input's cause.
   */
  override fun shutdown(promise: ChannelPromise): ChannelFuture {
    val shutdownOutputFuture = shutdownOutput()

    if (shutdownOutputFuture.isDone) {
      shutdownOutputDone(shutdownOutputFuture, promise)
    }
    else {
      shutdownOutputFuture.addListener(
        object : ChannelFutureListener {
          @Throws(Exception::class)
          override fun operationComplete(shutdownOutputFuture: ChannelFuture) {
            shutdownOutputDone(shutdownOutputFuture, promise)
          }
        }
      )
    }
    return promise
  }

  private fun shutdownOutputDone(shutdownOutputFuture: ChannelFuture, promise: ChannelPromise) {
    val shutdownInputFuture = shutdownInput()

    if (shutdownInputFuture.isDone) {
      shutdownDone(shutdownOutputFuture, shutdownInputFuture, promise)
    }
    else {
      shutdownInputFuture.addListener(
        object : ChannelFutureListener {
          @Throws(Exception::class)
          override fun operationComplete(shutdownOutputFuture: ChannelFuture) {
            shutdownDone(shutdownOutputFuture, shutdownInputFuture, promise)
          }
        })
    }
  }

  private fun shutdownDone(
    shutdownOutputFuture: ChannelFuture,
    shutdownInputFuture: ChannelFuture,
    promise: ChannelPromise,
  ) {
    // An output failure takes precedence; the input cause is used only when output shutdown
    // succeeded.
    var e = shutdownOutputFuture.cause()
    if (e == null) {
      e = shutdownInputFuture.cause()
    }
    if (e != null) {
      if (promise.setFailure(e) != null) {
        return
      }
    }
    promise.setSuccess()
  }

  @Throws(Exception::class)
  override fun doWriteFileRegion(region: FileRegion): Long {
    // Resumes from the count already transferred, so calls after a partial write continue where
    // the last one stopped.
    val position = region.transferred()
    return region.transferTo(javaChannel()!!, position)
  }

  @Throws(Exception::class)
  override fun doReadBytes(buf: ByteBuf): Int {
    // Records the full writable space as the attempted size so the allocator handle can compare it
    // with the actual count when sizing later buffers. writeBytes returns the bytes read, or -1 at
    // end of stream.
    val allocHandle = unsafe().recvBufAllocHandle()
    allocHandle.attemptedBytesRead(buf.writableBytes())
    return buf.writeBytes(javaChannel(), allocHandle.attemptedBytesRead())
  }

  @Throws(Exception::class)
  override fun doWriteBytes(buf: ByteBuf): Int {
    // On a non-blocking channel this may write fewer bytes than are readable; the returned count
    // tells the base write loop how much was consumed.
    val expectedWrittenBytes = buf.readableBytes()
    return buf.readBytes(javaChannel(), expectedWrittenBytes)
  }

  override fun config(): NioDomainSocketChannelConfig {
    return config
  }

  /**
   * Only an open and connected channel counts as active, so a client channel stays inactive until
   * connect completes.
   */
  override fun isActive(): Boolean {
    return javaChannel().isOpen && javaChannel().isConnected()
  }

  override fun isInputShutdown(): Boolean {
    TODO("Not yet implemented")
  }

}
