/*
 * Holds the latest IDE update response for the app and passes on install requests: construction
 * starts a retrying connection whose handler gets this service, and runUpdate queues a request on
 * installRequests.
 */
package com.intellij.station.core.services

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.station.comms.common.updates.IdeUpdatesMetaInfo
import com.intellij.station.comms.common.updates.IdeUpdatesResponse
import com.intellij.station.core.impl.connectWithRetries
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@Service(Service.Level.APP)
class IdeUpdatesService(private val scope: CoroutineScope) {
    /**
     * Starts as NoUpdates so readers see a value before any connection succeeds.
     */
    internal val _responses = MutableStateFlow<IdeUpdatesResponse>(IdeUpdatesResponse.NoUpdates)
    /**
     * Rendezvous channel, so each send waits until a receiver takes it.
     */
    internal val installRequests = Channel<Unit>()
    internal val installationPath: String = PathManager.getHomePath()
    val updateState: StateFlow<IdeUpdatesResponse> = _responses.asStateFlow()

    init {
        scope.launch {
            IdeStationServicesClient.getInstance().connectWithRetries(
                "IdeUpdates",
                IdeUpdatesMetaInfo,
                IdeUpdatesServiceConnectionHandler(this@IdeUpdatesService)
            )
        }
    }

    fun runUpdate() {
        scope.launch {
            // Sent from a launched coroutine so runUpdate returns at once while the send waits.
            installRequests.send(Unit)
        }
    }
}
