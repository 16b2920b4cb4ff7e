/*
 * Builds the IDE's client to the station services on a shared base client. It passes the station
 * address, an additional link address and a Netty event loop whose lifetime follows the given
 * coroutine scope. Every request sends headers that identify this IDE instance: id, process id,
 * install path and full build number.
 */
package com.intellij.station.core.impl

import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.PathManager
import com.intellij.station.comms.common.netty.client.StationServicesClientBase
import com.intellij.station.comms.common.netty.util.NettyThreadFactory
import com.intellij.station.comms.common.utils.StationConstants
import com.intellij.station.core.IdeServicesHostApplication
import com.intellij.station.core.services.IdeStationServicesClient
import com.intellij.util.awaitCancellationAndInvoke
import io.netty.channel.EventLoopGroup
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.nio.NioIoHandler
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope

class IdeStationServicesClientImpl(coroutineScope: CoroutineScope): StationServicesClientBase(
  StationConstants.stationAddress, createEventLoopOnScope(coroutineScope), StationConstants.additionalLinkAddress
), IdeStationServicesClient {
  companion object {
    /**
     * Passed to every thread factory created here, so one counter is shared by all clients of this
     * class.
     */
    private val clientCount = AtomicInteger()

    internal fun createEventLoopOnScope(coroutineScope: CoroutineScope): EventLoopGroup {
      val group = MultiThreadIoEventLoopGroup(2, NettyThreadFactory("Netty Station Client", clientCount), NioIoHandler.newFactory())
      // The group is shut down gracefully only once the scope is cancelled, so the client's
      // connections depend on that scope staying alive.
      coroutineScope.awaitCancellationAndInvoke {
        group.shutdownGracefully()
      }
      return group
    }
  }

  /**
   * Computed once, when the client is constructed.
   */
  override val extraHeaders: Map<String, String> = mapOf(
    StationConstants.ideIdHeader to IdeServicesHostApplication.getInstance().ideId,
    StationConstants.idePidHeader to ProcessHandle.current().pid().toString(),
    StationConstants.ideInstallPathHeader to PathManager.getHomePath(),
    StationConstants.ideFullVersionHeader to ApplicationInfo.getInstance().build.asString()
  )
}
