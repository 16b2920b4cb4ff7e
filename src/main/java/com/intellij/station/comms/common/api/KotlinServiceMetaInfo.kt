/*
 * Gives a service's meta information a JSON codec built from its request and response serializers.
 * The codec is made once per object, on first use, and every message goes through the one shared
 * Json of the companion, turned into a binary format. Decoding tolerates fields this side does not
 * know.
 */
package com.intellij.station.comms.common.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Meta information whose messages travel as JSON through kotlinx.serialization.
 */
abstract class KotlinServiceMetaInfo<Request, Response>(
	private val requestSerializer: KSerializer<Request>,
	private val responseSerializer: KSerializer<Response>,
) : ServiceMetaInfo<Request, Response> {
	/**
	 * Every subclass reports version 1 unless it overrides this.
	 */
	override val version: String get() = "1"

	override val codec: Codec<Request, Response> by lazy {
		// The four methods below share this one format, so requests and responses use the same
		// Json settings.
		val format = json.asBinary()
		object : Codec<Request, Response> {
			override fun encodeRequest(data: Request): ByteArray = format.encodeToByteArray(requestSerializer, data)
			override fun decodeRequest(data: ByteArray): Request = format.decodeFromByteArray(requestSerializer, data)
			override fun encodeResponse(data: Response): ByteArray = format.encodeToByteArray(responseSerializer, data)
			override fun decodeResponse(data: ByteArray): Response = format.decodeFromByteArray(responseSerializer, data)
			// Tells the peer that the bytes are JSON text.
			override val contentType: String get() = "application/json"
		}
	}

	private companion object {
		// Peers may add fields that this side does not know yet.
		val json = Json { ignoreUnknownKeys = true }
	}
}
