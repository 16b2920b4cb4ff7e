/*
 * Application service that starts and stops discovery according to a registry flag. On
 * construction it reads the flag, then collects it with collectLatest. Each true value runs
 * discovery in a child scope, and each new value cancels the running block, so switching to false
 * stops discovery and clears the published service. The nested registry listener pushes flag
 * changes into the same state flow.
 */
package com.intellij.station.core.services

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.RegistryManager
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.openapi.util.registry.RegistryValueListener
import com.intellij.station.core.discovery.DiscoveryService
import com.intellij.util.application

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@Service
class IdeStationServerService(scope: CoroutineScope) {
    private val isDiscoveryEnabled = MutableStateFlow(false)

    internal val _discoveryService = MutableStateFlow<DiscoveryService?>(null)
    val discoveryService: StateFlow<DiscoveryService?> = _discoveryService

    init {
        scope.launch {
            // The flag starts at false and is read here before collection begins, so the first
            // collected value is the real registry value.
            isDiscoveryEnabled.value = RegistryManager.getInstanceAsync().`is`("station.core.discovery.service")
            // Discovery services run only while discovery is enabled in the registry
            isDiscoveryEnabled.collectLatest { enabled ->
                if (enabled) {
                    // coroutineScope keeps the collectLatest block suspended while discovery runs,
                    // so a later flag change cancels it through this scope. Setting an equal value
                    // does not restart discovery, because StateFlow ignores it.
                    coroutineScope {
                        runDiscoveryServices(this@IdeStationServerService)
                    }
                }
            }
        }
    }

    companion object {
        internal val logger = Logger.getInstance(IdeStationServerService.Companion::class.java)

        fun getInstance(): IdeStationServerService = application.service()
    }

    class RegistryListener : RegistryValueListener {
        override fun afterValueChanged(value: RegistryValue) {
            if (value.key == "station.core.discovery.service") {
                // If the service has not been created yet, the change is dropped here; the service
                // reads the current flag itself when it starts.
                ApplicationManager.getApplication()?.getServiceIfCreated(IdeStationServerService::class.java)?.isDiscoveryEnabled?.value =
                    value.asBoolean()
            }
        }
    }
}
