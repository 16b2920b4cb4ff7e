/*
 * Base exception for station service failures, carrying a message and an optional cause.
 */
package com.intellij.station.comms.common

open class StationServiceException(
	message: String,
	cause: Throwable? = null
) : Exception(message, cause)
