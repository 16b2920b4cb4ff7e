/*
 * REST handler: takes one request and its HTTP context, and returns an optional response.
 */
package com.intellij.station.comms.common.api

interface StationRestRequestHandler<Request : Any, Response : Any> : StationServiceRequestHandler<Request, Response> {
	suspend fun handle(request: Request, context: HttpContext): Response?
}
