package com.intellij.station.comms.common

/**
 * The other side does not serve the requested endpoint.
 */
class StationUnknownEndpointException(message: String) : StationHttpException(404, message)
