/*
 * Adapts a string format such as Json to the byte-array API: each call delegates to the wrapped
 * format and converts between text and UTF-8 bytes.
 */
package com.intellij.station.comms.common.api

import kotlinx.serialization.BinaryFormat
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.StringFormat
import kotlinx.serialization.modules.SerializersModule

/**
 * Turns a string format into a binary one by UTF-8 encoding its text.
 */
class StringBinaryFormat(private val format: StringFormat) : BinaryFormat {
	/**
	 * Delegated so that serializers registered with the wrapped format still resolve.
	 */
	override val serializersModule: SerializersModule get() = format.serializersModule

	override fun <T> encodeToByteArray(serializer: SerializationStrategy<T>, value: T): ByteArray =
		format.encodeToString(serializer, value).toByteArray(Charsets.UTF_8)

	/**
	 * Malformed UTF-8 is replaced by substitute characters instead of raising, so the wrapped
	 * format parses the substituted text.
	 */
	override fun <T> decodeFromByteArray(deserializer: DeserializationStrategy<T>, bytes: ByteArray): T =
		format.decodeFromString(deserializer, bytes.toString(Charsets.UTF_8))
}
