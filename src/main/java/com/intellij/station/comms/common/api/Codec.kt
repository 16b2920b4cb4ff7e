/*
 * Converts requests and responses to and from bytes under one content type, and flip swaps the two
 * roles for the opposite side of a connection.
 */
package com.intellij.station.comms.common.api

interface Codec<Request, Response> {
	fun encodeRequest(data: Request): ByteArray
	fun decodeRequest(data: ByteArray): Request
	fun encodeResponse(data: Response): ByteArray
	fun decodeResponse(data: ByteArray): Response

	/**
	 * Defaults to raw binary unless an implementation overrides it.
	 */
	val contentType: String get() = "application/octet-stream"
	fun flip(): Codec<Response, Request> {
		return object : Codec<Response, Request> {
			override fun encodeRequest(data: Response): ByteArray = this@Codec.encodeResponse(data)
			override fun decodeRequest(data: ByteArray): Response = this@Codec.decodeResponse(data)
			override fun encodeResponse(data: Request): ByteArray = this@Codec.encodeRequest(data)
			override fun decodeResponse(data: ByteArray): Request = this@Codec.decodeRequest(data)

			/**
			 * Returns this codec itself rather than wrapping it again, so flip().flip() gives back
			 * the same instance.
			 */
			override fun flip(): Codec<Request, Response> = this@Codec
			override val contentType: String get() = this@Codec.contentType
		}
	}
}
