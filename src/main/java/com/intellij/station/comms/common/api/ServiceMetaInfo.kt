package com.intellij.station.comms.common.api

/**
 * Type-safe interface between client and server
 */
interface ServiceMetaInfo<Request, Response> {
  val endpoint: String
  val version: String

  /**
   * Client and server must use the same codec for an endpoint, or decoding fails.
   */
  val codec: Codec<Request, Response>
}
