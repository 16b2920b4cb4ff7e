/*
 * Narrows a Netty duplex channel's parent to a domain server channel and its addresses to Unix
 * domain socket addresses.
 */
package com.intellij.station.comms.common.netty.channels

import io.netty.channel.socket.DuplexChannel
import java.net.UnixDomainSocketAddress

interface DomainSocketChannel : DuplexChannel {

    override fun parent(): DomainServerSocketChannel

    override fun localAddress(): UnixDomainSocketAddress?

    override fun remoteAddress(): UnixDomainSocketAddress?
}
