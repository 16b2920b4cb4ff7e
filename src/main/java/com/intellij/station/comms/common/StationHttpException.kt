/*
 * A station service exception that also keeps an HTTP status code.
 */
package com.intellij.station.comms.common

open class StationHttpException(
	private val statusCode: Int,
	message: String,
	cause: Throwable? = null
) : StationServiceException(message, cause)
