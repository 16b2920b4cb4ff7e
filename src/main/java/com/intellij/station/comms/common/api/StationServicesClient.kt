package com.intellij.station.comms.common.api

/**
 * Generic client interface
 */
interface StationServicesClient {
  /**
   * Performs type-safe request to a typed endpoint
   */
  suspend fun <Request, Response> request(metaInfo: ServiceMetaInfo<Request, Response>, request: Request): Response

  /**
   * Performs type-safe websocket connection to a typed endpoint.
   */
  suspend fun <Request, Response> websocket(
    metaInfo: ServiceMetaInfo<Request, Response>
  ): TypedWebsocketClient<Response, Request>
}
