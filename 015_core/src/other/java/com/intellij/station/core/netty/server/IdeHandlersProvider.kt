/*
 * Supplies the Netty server with its service handlers by returning every implementation registered
 * under an IntelliJ extension point.
 */
package com.intellij.station.core.netty.server

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.station.comms.common.netty.server.NettyHandlersProvider
import com.intellij.station.comms.common.netty.server.handlers.NettyServiceHandler

class IdeHandlersProvider : NettyHandlersProvider {
  /**
   * Reads the extension list fresh on each call rather than caching it; nothing here actually
   * suspends.
   */
  override suspend fun getNettyHandlers(): List<NettyServiceHandler> = EP_NAME.extensionList

  companion object {
    val EP_NAME = ExtensionPointName<NettyServiceHandler>("station.core.netty.server.handlers.handler")
  }
}
