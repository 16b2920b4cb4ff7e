package com.intellij.station.core.services

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.StationRestRequestHandler

/**
 * A REST handler that does not need the HTTP context.
 */
interface StationRestServiceHandler<Request : Any, Response : Any> : StationRestRequestHandler<Request, Response> {
    /**
     * Drops the context and delegates to the one-argument handle; a null result is passed through
     * unchanged.
     */
    override suspend fun handle(request: Request, context: HttpContext): Response? = handle(request)

    suspend fun handle(request: Request): Response?
}
