/*
 * Test helpers. serve starts a NettyServicesServerBase whose host application exposes the given
 * handlers by endpoint and blocks until the server reports running. waitFor polls a condition
 * every 20 ms until it holds or the time runs out.
 */
package com.intellij.station

import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.comms.common.netty.server.NettyServicesServerBase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.net.UnixDomainSocketAddress

/** Serves [handlers] on [address] with the project's own server, and returns once it runs. */
fun serve(scope: CoroutineScope, address: () -> UnixDomainSocketAddress, handlers: List<StationServiceRequestHandler<*, *>>): NettyServicesServerBase {
  val server = NettyServicesServerBase(scope, object : ServicesServerHostApplication {
    // Computed on each access from the handlers' meta information.
    override val knownEndpoints: List<String> get() = handlers.map { it.metaInfo.endpoint }
    // Null for an endpoint no handler serves; with duplicate endpoints the first handler in the
    // list wins.
    override fun getServiceForEndpoint(endpoint: String) = handlers.find { it.metaInfo.endpoint == endpoint }
    // The lambda is called on each access, so the address is read when the server binds.
    override val bindAddress: UnixDomainSocketAddress get() = address()
  })
  // Throws a timeout exception if the server is not running within 10 s.
  runBlocking { withTimeout(10_000) { server.isRunning.first { it } } }
  return server
}

/** Waits until [condition] holds, for [seconds] at most. */
fun waitFor(seconds: Long, condition: () -> Boolean) = runBlocking {
  // Seconds become milliseconds; a condition still false then ends in a timeout exception.
  withTimeout(seconds * 1000) { while (!condition()) delay(20) }
}
