package com.intellij.station.comms.common.api

/**
 * Common part of REST and websocket handlers: the endpoint's meta information and a filter that
 * may refuse a request before it is handled.
 */
interface StationServiceRequestHandler<Request, Response> {
	/**
	 * Fixes the request and response types and the codec for this endpoint.
	 */
	val metaInfo: ServiceMetaInfo<Request, Response>

	/**
	 * A refused request is answered as an unknown endpoint.
	 */
	fun accept(context: HttpContext): Boolean = true
}
