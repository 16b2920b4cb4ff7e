package com.intellij.station.core.impl

import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.PathManager
import com.intellij.station.comms.common.netty.client.StationServicesClientBase
import com.intellij.station.comms.common.utils.StationConstants
import com.intellij.station.core.IdeServicesHostApplication
import com.intellij.station.core.services.IdeStationServicesClient

import kotlinx.coroutines.CoroutineScope

/**
 * Extra headers identify this IDE process to the station at the shared address on every request.
 */
internal class IdeStationServicesClientImpl(coroutineScope: CoroutineScope)
  : StationServicesClientBase(StationConstants.stationAddress, coroutineScope),
    IdeStationServicesClient {
  /**
   * Built once at construction, so these values are fixed for the client's lifetime, e.g. the pid
   * of the current JVM.
   */
  override val extraHeaders: Map<String, String> = mapOf(
    StationConstants.ideIdHeader to IdeServicesHostApplication.getInstance().ideId,
    StationConstants.idePidHeader to ProcessHandle.current().pid().toString(),
    StationConstants.ideInstallPathHeader to PathManager.getHomePath(),
    StationConstants.ideFullVersionHeader to ApplicationInfo.getInstance().build.asString()
  )
}
