/*
 * A suspend function object that ignores its scope and gracefully shuts down the held Netty event
 * loop group.
 */
package com.intellij.station.core.impl

import io.netty.channel.MultiThreadIoEventLoopGroup
import kotlinx.coroutines.CoroutineScope

internal class IdeStationServicesClientImplCompanionCreateEventLoopOnScopeClosure(
  private val group: MultiThreadIoEventLoopGroup,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    group.shutdownGracefully()
  }
}
