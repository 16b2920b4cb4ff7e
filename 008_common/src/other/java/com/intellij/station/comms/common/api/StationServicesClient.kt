/*
 * Client entry points for station services, typed by ServiceMetaInfo; the websocket session it
 * returns receives Response values and sends Request values.
 */
package com.intellij.station.comms.common.api

interface StationServicesClient{
	suspend fun <Request : Any, Response : Any> request(metaInfo: ServiceMetaInfo<Request, Response>, payload: Request): Response?
	suspend fun <Request : Any, Response> websocket(metaInfo: ServiceMetaInfo<Request, Response>): TypedWebsocketClient<Response, Request>?
}
