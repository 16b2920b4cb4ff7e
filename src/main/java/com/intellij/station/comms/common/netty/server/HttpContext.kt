/*
 * Adapts Netty HTTP requests to the API's context types. A plain request yields a read-only view
 * of its URI and headers. A full request, paired with its channel context, also lets a handler
 * answer with either a body or a bare status code. Both answers go through one writer that builds
 * an HTTP/1.1 response, sets its headers and closes the connection after flushing.
 */
package com.intellij.station.comms.common.netty.server

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.HttpContextWithResponse
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpUtil
import io.netty.handler.codec.http.HttpVersion
import java.net.URI
import java.util.Date

fun HttpRequest.toContext(): HttpContext = object: HttpContext {
    override val uri: URI = URI.create(this@toContext.uri())
    // Headers are flattened into a map, so if a header name repeats, associate keeps only its last
    // value.
    override val headers: Map<String, String> = this@toContext.headers().associate { it.key to it.value }
}

fun FullHttpRequest.toContext(context: ChannelHandlerContext): HttpContextWithResponse = object : HttpContextWithResponse {
    override val uri: URI = URI.create(this@toContext.uri())
    override val headers: Map<String, String> = this@toContext.headers().associate { it.key to it.value }

    override fun ok(mimeType: String, data: ByteArray) {
        write(HttpResponseStatus.OK, mimeType, data)
    }

    override fun error(code: Int) {
        // The status is looked up with valueOf, and the response carries no body and no
        // Content-Type.
        write(HttpResponseStatus.valueOf(code), null, null)
    }

    // The data array is wrapped rather than copied, so it must stay unchanged until the write has
    // finished.
    private fun write(status: HttpResponseStatus, mimeType: String?, data: ByteArray?) {
        val response = DefaultFullHttpResponse(
            HttpVersion.HTTP_1_1, status,
            data?.let { Unpooled.wrappedBuffer(it) }
        )
        val headers = response.headers()
        if (mimeType != null) {
            headers[HttpHeaderNames.CONTENT_TYPE] = mimeType
        }
        headers[HttpHeaderNames.CACHE_CONTROL] = "private, must-revalidate"
        headers[HttpHeaderNames.LAST_MODIFIED] = Date(System.currentTimeMillis())
        // HEAD responses carry no body, so no content length is set for them
        if (method() != HttpMethod.HEAD && data != null) {
            HttpUtil.setContentLength(response, data.size.toLong())
        }
        // The listener closes the channel once the flush completes, so each connection carries
        // only one response.
        context.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE)
    }
}
