/*
 * Converts service requests and responses to and from byte arrays; the content type defaults to
 * application/octet-stream unless overridden.
 */
package com.intellij.station.comms.common.api

/**
 * Service request/response codec.
 */
interface Codec<Request, Response> {
  fun encodeRequest(data: Request): ByteArray
  fun decodeRequest(data: ByteArray): Request

  fun encodeResponse(data: Response): ByteArray
  fun decodeResponse(data: ByteArray): Response

  val contentType: String get() = "application/octet-stream"
}
