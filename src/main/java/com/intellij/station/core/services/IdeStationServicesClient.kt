package com.intellij.station.core.services

import com.intellij.openapi.components.service
import com.intellij.station.comms.common.api.StationServicesClient

/**
 * The IDE's client of the station socket.
 */
interface IdeStationServicesClient : StationServicesClient {
    companion object {
        /**
         * Resolved through the service container on every call rather than cached.
         */
        fun getInstance(): IdeStationServicesClient = service()
    }
}
