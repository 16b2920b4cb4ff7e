/*
 * Adapts the three-argument websocket connect callback into a two-argument one, so implementers
 * handle a new client without receiving its HTTP context.
 */
package com.intellij.station.core.services

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.api.TypedWebsocketClient
import kotlinx.coroutines.CoroutineScope

interface StationRestWebsocketHandler<Request : Any, Response : Any> : StationWebsocketRequestHandler<Request, Response> {
    override fun connected(
        clientScope: CoroutineScope,
        client: TypedWebsocketClient<Request, Response>,
        context: HttpContext
    ) {
        // The context is discarded here, so an implementation that needs the HttpContext must
        // override the three-argument overload instead.
        connected(clientScope, client)
    }

    fun connected(clientScope: CoroutineScope, client: TypedWebsocketClient<Request, Response>)
}
