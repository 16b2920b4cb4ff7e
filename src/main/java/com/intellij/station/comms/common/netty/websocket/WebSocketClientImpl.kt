/*
 * Adapts a Netty channel carrying websocket frames into a typed client. Incoming binary frames are
 * decoded by the codec and queued for readers of incomingMessages, and send encodes a response
 * into a binary frame. When Netty's close future fires, the connected state drops to false and the
 * queue closes, whichever side ended the connection. The first close, local or from the peer,
 * writes a close frame, and the channel closes once that write completes.
 */
package com.intellij.station.comms.common.netty.websocket

import com.intellij.station.comms.common.api.Codec
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.netty.util.SimpleChannelInboundHandlerAdapter
import com.intellij.station.comms.common.netty.util.awaitSuspend
import com.intellij.station.comms.common.netty.util.readAllToArray
import com.intellij.station.comms.common.utils.Logging
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketCloseStatus
import io.netty.handler.codec.http.websocketx.WebSocketFrame
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import java.util.concurrent.atomic.AtomicBoolean

class WebSocketClientImpl<Request, Response>(private val id: String,
                                             private val nettyChannel: Channel,
                                             private val codec: Codec<Request, Response>) :
        SimpleChannelInboundHandlerAdapter<WebSocketFrame>(),
        TypedWebsocketClient<Request, Response> {
    companion object {
        private val logger = Logging.logger<WebSocketClientImpl<*, *>>()

    }

    /**
     * Starts true, so the channel is taken to be open when this object is constructed.
     */
    private val connectedStateFlow = MutableStateFlow(true)

    /**
     * UNLIMITED capacity means send never suspends while the channel is open, so the handler's
     * runBlocking returns without waiting for a reader.
     */
    private val messagesChannel: kotlinx.coroutines.channels.Channel<Request> =
        kotlinx.coroutines.channels.Channel(kotlinx.coroutines.channels.Channel.UNLIMITED)

    init {
        // Fires on any channel close, so collectors of incomingMessages finish and isConnected
        // observers see false.
        nettyChannel.closeFuture().addListener { connectedStateFlow.value = false; messagesChannel.close() }
    }

    override val isConnected: StateFlow<Boolean>
        get() = connectedStateFlow

    override val incomingMessages: ReceiveChannel<Request>
        get() = messagesChannel

    override suspend fun send(data: Response) {
        val messageData = codec.encodeResponse(data)
        val wsFrame = BinaryWebSocketFrame(Unpooled.wrappedBuffer(messageData))
        val future = nettyChannel.writeAndFlush(wsFrame)
        future.awaitSuspend()
    }

    private val sentCloseMessage = AtomicBoolean()

    /**
     * getAndSet ensures that only the first caller writes the close frame, with the CLOSE listener
     * shutting the channel after that write. Every later caller closes the channel directly.
     */
    private fun closeFuture(): ChannelFuture {
        return if (!sentCloseMessage.getAndSet(true))
            nettyChannel.writeAndFlush(CloseWebSocketFrame(WebSocketCloseStatus.NORMAL_CLOSURE)).addListener(ChannelFutureListener.CLOSE)
        else nettyChannel.close()
    }

    override suspend fun close() {
        val future = closeFuture()
        future.awaitSuspend()
    }

    override fun messageReceived(context: ChannelHandlerContext, frame: WebSocketFrame) {
        when (frame) {
            is PongWebSocketFrame -> {
                // Nothing to do
            }
            // The pong takes its own reference to the ping's content, which is released after this call.
            is PingWebSocketFrame -> context.channel().writeAndFlush(PongWebSocketFrame(frame.content().retain()))
            is BinaryWebSocketFrame -> {
                val buf = frame.content()
                val data = buf.readAllToArray()
                try {
                    val item = codec.decodeRequest(data)

                    // runBlocking bridges from the Netty callback into the suspending send.
                    runBlocking {
                        messagesChannel.send(item)
                    }
                } catch (e: SerializationException) {
                    // A frame the codec can't decode is logged and dropped, and the connection
                    // stays open.
                    logger.warn("Unable to deserialize data item in websocket connection $id", e)
                }
            }
            is CloseWebSocketFrame -> {
                logger.info("Websocket ($id) closed: ${frame.statusCode()} ${frame.reasonText()}")
                // Readers stop receiving first. closeFuture then answers the peer with a close
                // frame, unless this side already sent one.
                messagesChannel.close()
                closeFuture()
            }
            is TextWebSocketFrame -> {
                // Text frames are only logged, since the codec handles binary frames alone.
                logger.info("Unexpected text message in station websocket ($id): ${frame.text()}")
            }
        }
    }
}
