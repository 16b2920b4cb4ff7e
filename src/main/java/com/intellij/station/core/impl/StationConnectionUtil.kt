/*
 * Turns a suspending block into a retrying websocket connection by wrapping it in an anonymous
 * StationSocketConnectionLoop.
 */
package com.intellij.station.core.impl

import com.intellij.openapi.diagnostic.Logger
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.StationServicesClient
import com.intellij.station.comms.common.api.TypedWebsocketClient
import kotlinx.coroutines.CoroutineScope

/**
 * The logger is registered under StationSocketConnectionLoop's class name.
 */
internal val logger = Logger.getInstance(StationSocketConnectionLoop::class.java)

/**
 * Never returns normally: it keeps reconnecting until cancelled or an exception escapes.
 */
suspend fun <Request, Response> StationServicesClient.connectWithRetries(
  name: String,
  metaInfo: ServiceMetaInfo<Request, Response>,
  block: suspend CoroutineScope.(TypedWebsocketClient<Response, Request>) -> Unit,
) {
  // Each connection the loop makes is handed to the block, with the loop's scope as the block's
  // receiver.
  object : StationSocketConnectionLoop<Request, Response>(name, metaInfo) {
    override suspend fun CoroutineScope.handleConnection(ws: TypedWebsocketClient<Response, Request>) {
      block(this, ws)
    }
  }.connectWithRetries(this)
}
