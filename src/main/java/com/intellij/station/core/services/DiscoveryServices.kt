/*
 * Runs discovery for as long as the calling scope is active. It starts a Netty services server,
 * publishes a discovery service in the owning service's state flow, then suspends until cancelled.
 */
package com.intellij.station.core.services

import com.intellij.station.core.IdeServicesHostApplication
import com.intellij.station.comms.common.netty.server.NettyServicesServerBase
import com.intellij.station.core.discovery.DefaultDiscoveryService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation

internal suspend fun CoroutineScope.runDiscoveryServices(service: IdeStationServerService) {
    IdeStationServerService.logger.info("Creating discovery services")

    NettyServicesServerBase(this, IdeServicesHostApplication.getInstance())
    service._discoveryService.value = DefaultDiscoveryService(this, IdeStationServicesClient.getInstance())
    try {
        awaitCancellation()
    }
    finally {
        // Clearing in finally means readers such as the popup action see null once discovery is
        // cancelled, not a stale service.
        service._discoveryService.value = null
    }
}
