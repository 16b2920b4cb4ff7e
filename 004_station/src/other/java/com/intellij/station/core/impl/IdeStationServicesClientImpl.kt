/*
 * Builds the IDE's client for the station services at the fixed station address, with a Netty
 * event loop bound to the given coroutine scope, and supplies extra headers identifying this IDE
 * process.
 */
package com.intellij.station.core.impl

import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.PathManager
import com.intellij.station.comms.common.netty.client.StationServicesClientBase
import com.intellij.station.comms.common.utils.StationConstants
import com.intellij.station.core.IdeServicesHostApplication
import com.intellij.station.core.services.IdeStationServicesClient

import com.intellij.util.awaitCancellationAndInvoke
import io.netty.channel.EventLoopGroup
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.nio.NioIoHandler
import kotlinx.coroutines.CoroutineScope

internal class IdeStationServicesClientImpl(coroutineScope: CoroutineScope)
  : StationServicesClientBase(StationConstants.stationAddress, createEventLoopOnScope(coroutineScope)),
    IdeStationServicesClient {
  companion object {
    // The client's event loop lives as long as the given scope, and shuts down gracefully with it.
    internal fun createEventLoopOnScope(coroutineScope: CoroutineScope): EventLoopGroup {
      // Called from the superclass constructor argument list, so it lives in the companion and
      // cannot use instance state.
      val group = MultiThreadIoEventLoopGroup(NioIoHandler.newFactory())
      // Only registers the shutdown callback for when the scope is cancelled and does not block,
      // so the group is returned right away.
      coroutineScope.awaitCancellationAndInvoke { group.shutdownGracefully() }
      return group
    }
  }

  /**
   * Computed once at construction: the IDE id, the current process pid as a decimal string, the
   * IDE home path and the full build number string.
   */
  override val extraHeaders: Map<String, String> = mapOf(
    StationConstants.ideIdHeader to IdeServicesHostApplication.getInstance().ideId,
    StationConstants.idePidHeader to ProcessHandle.current().pid().toString(),
    StationConstants.ideInstallPathHeader to PathManager.getHomePath(),
    StationConstants.ideFullVersionHeader to ApplicationInfo.getInstance().build.asString()
  )
}
