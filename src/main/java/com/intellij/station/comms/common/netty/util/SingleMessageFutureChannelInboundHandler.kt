package com.intellij.station.comms.common.netty.util

import io.netty.channel.ChannelHandlerContext
import io.netty.util.ReferenceCountUtil
import java.io.IOException
import java.util.concurrent.CompletableFuture

/**
 * Completes [future] with the first message of type [T] that reaches it. The message is kept, not
 * released, until [close], because it is read after the handler returns.
 */
class SingleMessageFutureChannelInboundHandler<T : Any>(clazz: Class<T>) :
    SimpleChannelInboundHandlerAdapter<T>(clazz, false), AutoCloseable {
    val future: CompletableFuture<T> = CompletableFuture()

    override fun messageReceived(ctx: ChannelHandlerContext, msg: T) {
        // Only the first message completes the future. Later ones are released at once, because
        // nothing will read them.
        if (!future.complete(msg)) ReferenceCountUtil.release(msg)
    }

    override fun channelInactive(ctx: ChannelHandlerContext) {
        // Has no effect if a response already arrived. Otherwise the waiting caller gets this
        // IOException.
        future.completeExceptionally(IOException("Connection closed before a response"))
        super.channelInactive(ctx)
    }

    @Deprecated("Deprecated in Java")
    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        future.completeExceptionally(cause)
        ctx.close()
    }

    override fun close() {
        // Releases only the message kept by messageReceived. If no message arrived, there is
        // nothing to release.
        future.getNow(null)?.let { ReferenceCountUtil.release(it) }
    }
}

inline fun <reified T : Any> SingleMessageFutureChannelInboundHandler(): SingleMessageFutureChannelInboundHandler<T> =
    SingleMessageFutureChannelInboundHandler(T::class.java)
