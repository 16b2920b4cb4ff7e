/*
 * Wraps a java.nio SocketChannel so that Netty code can read and change its settings through the
 * SocketChannelConfig interface. DefaultChannelConfig stores the generic Netty settings, such as
 * the timeout, allocators, auto-read and water marks. Each override of those calls super and then
 * returns this, narrowing the return type so that calls can be chained as SocketChannelConfig.
 * Socket-level options are never cached here: every getter and setter goes straight to the wrapped
 * SocketChannel through StandardSocketOptions, so the values always reflect the live channel. The
 * half-closure flag is the only state this class keeps itself.
 */
package com.intellij.station.comms.common.netty.channels

import io.netty.buffer.ByteBufAllocator
import io.netty.channel.DefaultChannelConfig
import io.netty.channel.MessageSizeEstimator
import io.netty.channel.RecvByteBufAllocator
import io.netty.channel.WriteBufferWaterMark
import io.netty.channel.socket.SocketChannelConfig
import java.net.StandardSocketOptions
import java.nio.channels.SocketChannel

/**
 * The channel ch goes to DefaultChannelConfig, while every socket option is read from and written
 * to socketChannel.
 */
class NioDomainSocketChannelConfig(
    ch: NioDomainSocketChannel,
    private val socketChannel: SocketChannel
) : DefaultChannelConfig(ch), SocketChannelConfig {

    /**
     * Starts false; in Netty, false means that shutting down the input side leads to the channel
     * being closed rather than staying half-open.
     */
    private var allowHalfClosure = false

    /**
     * Storage and validation stay in DefaultChannelConfig; returning this lets a caller write
     * config.setConnectTimeoutMillis(5000).setAutoRead(false) and still hold a
     * SocketChannelConfig.
     */
    override fun setConnectTimeoutMillis(connectTimeoutMillis: Int): SocketChannelConfig {
        super.setConnectTimeoutMillis(connectTimeoutMillis)
        return this
    }

    /**
     * Still delegates to the deprecated parent setter so that existing callers keep working
     * through this type.
     */
    @Deprecated("Deprecated in Java")
    override fun setMaxMessagesPerRead(maxMessagesPerRead: Int): SocketChannelConfig {
        super.setMaxMessagesPerRead(maxMessagesPerRead)
        return this
    }

    override fun setWriteSpinCount(writeSpinCount: Int): SocketChannelConfig {
        super.setWriteSpinCount(writeSpinCount)
        return this
    }

    override fun setAllocator(allocator: ByteBufAllocator?): SocketChannelConfig {
        super.setAllocator(allocator)
        return this
    }

    override fun setRecvByteBufAllocator(allocator: RecvByteBufAllocator?): SocketChannelConfig {
        super.setRecvByteBufAllocator(allocator)
        return this
    }

    override fun setAutoRead(autoRead: Boolean): SocketChannelConfig {
        super.setAutoRead(autoRead)
        return this
    }

    override fun setAutoClose(autoClose: Boolean): SocketChannelConfig {
        super.setAutoClose(autoClose)
        return this
    }

    override fun setMessageSizeEstimator(estimator: MessageSizeEstimator?): SocketChannelConfig {
        super.setMessageSizeEstimator(estimator)
        return this
    }

    override fun setWriteBufferWaterMark(writeBufferWaterMark: WriteBufferWaterMark?): SocketChannelConfig {
        super.setWriteBufferWaterMark(writeBufferWaterMark)
        return this
    }

    override fun isAllowHalfClosure(): Boolean {
        return allowHalfClosure
    }

    /**
     * Only stored in memory; nothing is sent to the socket when this changes.
     */
    override fun setAllowHalfClosure(allowHalfClosure: Boolean): SocketChannelConfig {
        this.allowHalfClosure = allowHalfClosure
        return this
    }

    override fun isTcpNoDelay(): Boolean {
        // The explicit type argument fixes the generic return of getOption; it throws
        // UnsupportedOperationException if this channel does not support the option.
        return socketChannel.getOption<Boolean>(StandardSocketOptions.TCP_NODELAY)
    }

    override fun setTcpNoDelay(tcpNoDelay: Boolean): SocketChannelConfig {
        socketChannel.setOption(StandardSocketOptions.TCP_NODELAY, tcpNoDelay)
        return this
    }

    override fun getSoLinger(): Int {
        // The value is in seconds, and a negative value means lingering is disabled.
        return socketChannel.getOption<Int>(StandardSocketOptions.SO_LINGER)
    }

    override fun setSoLinger(soLinger: Int): SocketChannelConfig {
        socketChannel.setOption(StandardSocketOptions.SO_LINGER, soLinger)
        return this
    }

    override fun getSendBufferSize(): Int {
        return socketChannel.getOption<Int>(StandardSocketOptions.SO_SNDBUF)
    }

    override fun setSendBufferSize(sendBufferSize: Int): SocketChannelConfig {
        // The operating system treats SO_SNDBUF as a hint, so getSendBufferSize may later return a
        // different size than the one set here.
        socketChannel.setOption(StandardSocketOptions.SO_SNDBUF, sendBufferSize)
        return this
    }

    override fun getReceiveBufferSize(): Int {
        return socketChannel.getOption<Int>(StandardSocketOptions.SO_RCVBUF)
    }

    override fun setReceiveBufferSize(receiveBufferSize: Int): SocketChannelConfig {
        // SO_RCVBUF is a hint as well, so the size read back may differ from the one passed in.
        socketChannel.setOption(StandardSocketOptions.SO_RCVBUF, receiveBufferSize)
        return this
    }

    override fun isKeepAlive(): Boolean {
        return socketChannel.getOption<Boolean>(StandardSocketOptions.SO_KEEPALIVE)
    }

    override fun setKeepAlive(keepAlive: Boolean): SocketChannelConfig {
        socketChannel.setOption(StandardSocketOptions.SO_KEEPALIVE, keepAlive)
        return this
    }

    override fun getTrafficClass(): Int {
        return socketChannel.getOption<Int>(StandardSocketOptions.IP_TOS)
    }

    override fun setTrafficClass(trafficClass: Int): SocketChannelConfig {
        socketChannel.setOption(StandardSocketOptions.IP_TOS, trafficClass)
        return this
    }

    override fun isReuseAddress(): Boolean {
        return socketChannel.getOption<Boolean>(StandardSocketOptions.SO_REUSEADDR)
    }

    override fun setReuseAddress(reuseAddress: Boolean): SocketChannelConfig {
        socketChannel.setOption(StandardSocketOptions.SO_REUSEADDR, reuseAddress)
        return this
    }

    override fun setPerformancePreferences(
        connectionTime: Int,
        latency: Int,
        bandwidth: Int
    ): SocketChannelConfig {
        TODO("Not yet implemented")
    }

}
