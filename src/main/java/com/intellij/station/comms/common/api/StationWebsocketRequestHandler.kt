/*
 * Websocket handler given a coroutine scope, the HTTP context, and a client that receives Request
 * values and sends Response values.
 */
package com.intellij.station.comms.common.api

import kotlinx.coroutines.CoroutineScope

interface StationWebsocketRequestHandler<Request, Response> : StationServiceRequestHandler<Request,Response>{
	fun connected(scope: CoroutineScope, client: TypedWebsocketClient<Request, Response>, context: HttpContext)
}
