/*
 * Starts and stops the discovery services as the `station.core.discovery.service` registry flag
 * changes. Flag values pass through a replaying shared flow. `collectLatest` cancels the running
 * services scope whenever a new value arrives, so at most one set of services exists at a time.
 * `discoveryService` is set while they run and reset to null when they stop;
 * `ToolboxProjectPopupAction` reads it there. `RegistryListener` feeds flag changes into the flow,
 * but only once the service exists.
 */
package com.intellij.station.core.services

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceIfCreated
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.openapi.util.registry.RegistryValueListener
import com.intellij.station.comms.common.netty.server.NettyServicesServerBase
import com.intellij.station.core.IdeServicesHostApplication
import com.intellij.station.core.discovery.DefaultDiscoveryService
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@Service
class IdeStationServerService(scope: CoroutineScope) {

    /**
     * With replay = 1, the value emitted in `init` is kept, so the collector launched afterwards
     * still receives it.
     */
    private val isDiscoveryEnabled = MutableSharedFlow<Boolean>(replay = 1)

    var discoveryService: DefaultDiscoveryService? = null
        private set

    init {
        // An absent key counts as true, so discovery is on by default.
        isDiscoveryEnabled.tryEmit(Registry.`is`("station.core.discovery.service", true))
        scope.launch {
            isDiscoveryEnabled.collectLatest {
                if (!it) {
                    logger.info("Discovery is disabled")
                    return@collectLatest
                }
                // The server and discovery service are built in this child scope, so cancelling
                // the block when a newer value arrives tears both down.
                coroutineScope {
                    logger.info("Creating discovery services")
                    NettyServicesServerBase(this, IdeServicesHostApplication.getInstance())
                    discoveryService = DefaultDiscoveryService(this, IdeStationServicesClient.getInstance())
                    // Keep the services running until discovery is switched off
                    try {
                        // Suspends until a later flag value or the end of the service scope
                        // cancels this block.
                        awaitCancellation()
                    } finally {
                        // Runs on cancellation, so readers such as `update` see null once the
                        // services stop.
                        discoveryService = null
                    }
                }
            }
        }
    }

    class RegistryListener: RegistryValueListener {
        override fun afterValueChanged(value: RegistryValue) {
            if (value.key == "station.core.discovery.service") {
                // A change made before the service exists is not lost: `init` reads the registry
                // when the service is created.
                serviceIfCreated<IdeStationServerService>()?.isDiscoveryEnabled?.tryEmit(value.asBoolean())
            }
        }
    }

    companion object {
        /**
         * `service` creates the instance on its first call, which starts discovery from `init`.
         */
        fun getInstance(): IdeStationServerService = service<IdeStationServerService>()
        private val logger = Logger.getInstance(Companion::class.java)
    }
}
