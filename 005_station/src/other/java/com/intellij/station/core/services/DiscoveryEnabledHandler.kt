/*
 * Starts or skips discovery when called with a flag. When true, it starts a services server and a
 * discovery service bound to a child coroutine scope and sets that discovery service on the shared
 * IdeStationServerService. It then stays suspended until that scope is cancelled.
 */
package com.intellij.station.core.services

import com.intellij.station.comms.common.netty.server.NettyServicesServerBase
import com.intellij.station.core.IdeServicesHostApplication
import com.intellij.station.core.discovery.DefaultDiscoveryService
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope

private class DiscoveryEnabledHandler(
  private val service: IdeStationServerService,
) : suspend (enabled: Boolean) -> Unit {
  override suspend fun invoke(enabled: Boolean) {
    if (!enabled) {
      logger.info("Discovery is disabled")
      return
    }

    coroutineScope {
      logger.info("Creating discovery services")
      NettyServicesServerBase(this, IdeServicesHostApplication.getInstance())
      service.discoveryService = DefaultDiscoveryService(this, IdeStationServicesClient.getInstance())

      // Keep the services running until this scope is cancelled
      try {
        awaitCancellation()
      }
      finally {
        // Runs on cancellation, so the shared field never keeps a discovery service whose scope
        // has already ended.
        service.discoveryService = null
      }
    }
  }
}
