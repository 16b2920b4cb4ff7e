package com.intellij.station.comms.common.api

/**
 * Passes raw bytes through unchanged in both directions.
 */
object NoopCodec : Codec<ByteArray, ByteArray> {
	/**
	 * Returns the same array instance, so later changes to it show through.
	 */
	override fun encodeRequest(data: ByteArray): ByteArray = data
	override fun decodeRequest(data: ByteArray): ByteArray = data
	override fun encodeResponse(data: ByteArray): ByteArray = data
	override fun decodeResponse(data: ByteArray): ByteArray = data
}
