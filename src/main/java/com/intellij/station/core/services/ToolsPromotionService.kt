/*
 * Lets the IDE ask the station to install or open another product. isEnabled checks whether the
 * current discovery connection lists the tool-install endpoint. openInIde sends a
 * ToolInstallRequest in the service's scope and only logs whether it started.
 */
package com.intellij.station.core.services

import com.intellij.openapi.components.Service
import com.intellij.station.comms.common.toolinstall.ToolInstallMetaInfo
import com.intellij.station.comms.common.toolinstall.ToolInstallRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.nio.file.Path

/**
 * Opens another tool through the station, when the connected station can install and open tools.
 */
@Service
class ToolsPromotionService(private val scope: CoroutineScope) {
    /**
     * False when there is no discovery service, no connection state, or the endpoint is not
     * listed.
     */
    val isEnabled: Boolean
        get() = IdeStationServerService.getInstance().discoveryService.value?.connectionState?.value
            ?.knownEndpoints?.contains(ToolInstallMetaInfo.endpoint) == true

    /**
     * Returns at once. The request runs in the background and the caller gets no result.
     */
    fun openInIde(productCode: String, pathToOpen: Path?) {
        scope.launch {
            val response = IdeStationServicesClient.getInstance()
                .request(ToolInstallMetaInfo, ToolInstallRequest(productCode, pathToOpen?.toString()))
            IdeStationServerService.logger.info("Station opening $productCode: started = ${response.started}")
        }
    }
}
