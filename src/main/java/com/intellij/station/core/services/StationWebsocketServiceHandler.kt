/*
 * Drops the HTTP context from the station websocket handler contract. The inherited connected
 * overload forwards to a two-argument version that implementers provide, so handlers that don't
 * need the context implement only that.
 */
package com.intellij.station.core.services

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.api.TypedWebsocketClient

import kotlinx.coroutines.CoroutineScope

interface StationWebsocketServiceHandler<Request, Response> : StationWebsocketRequestHandler<Request, Response> {
    override fun connected(clientScope: CoroutineScope, client: TypedWebsocketClient<Request, Response>, context: HttpContext) {
        connected(clientScope, client)
    }

    fun connected(clientScope: CoroutineScope, client: TypedWebsocketClient<Request, Response>)
}
