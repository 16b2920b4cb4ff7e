package com.intellij.station.core

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.StationRestRequestHandler
import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.discovery.DiscoveryMessage
import com.intellij.station.comms.common.discovery.DiscoveryMetaInfo
import com.intellij.station.comms.common.discovery.StationHello
import com.intellij.station.comms.common.services.ProjectPopupService
import com.intellij.station.comms.common.toolinstall.ToolInstallMetaInfo
import com.intellij.station.comms.common.toolinstall.ToolInstallResponse
import com.intellij.station.comms.common.utils.StationConstants
import com.intellij.station.core.discovery.StationConnection
import com.intellij.station.core.services.IdeStationServerService
import com.intellij.station.serve
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue

/**
 * A small station for the tests, on the station socket of the test run (pom.xml puts it into the build
 * folder): it says hello to the IDE's discovery when told, and keeps the REST requests it receives.
 */
object TestStation {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * Clients are added and removed by handler coroutines while hello iterates over them, hence a
   * copy-on-write list.
   */
  private val clients = CopyOnWriteArrayList<TypedWebsocketClient<DiscoveryMessage, DiscoveryMessage>>()
  /**
   * Written by hello and read by handler coroutines on other threads.
   */
  @Volatile private var hello: StationHello? = null

  /** REST requests received, oldest first. */
  val requests = LinkedBlockingQueue<Any>()

  private val discovery = object : StationWebsocketRequestHandler<DiscoveryMessage, DiscoveryMessage> {
    override val metaInfo = DiscoveryMetaInfo
    override fun connected(scope: CoroutineScope, client: TypedWebsocketClient<DiscoveryMessage, DiscoveryMessage>, context: HttpContext) {
      clients.add(client)
      scope.launch {
        // A client that connects later still gets the last hello given.
        hello?.let { client.send(it) }
        // Draining the messages keeps the connection open until the IDE or hello closes it; the
        // client is then removed.
        for (message in client.incomingMessages) { /* hellos and statuses of the IDE */ }
      }.invokeOnCompletion { clients.remove(client) }
    }
  }

  private fun <Request : Any, Response : Any> rest(metaInfo: ServiceMetaInfo<Request, Response>, response: Response) =
    object : StationRestRequestHandler<Request, Response> {
      override val metaInfo = metaInfo
      // Every request gets the same fixed response and is recorded first.
      override suspend fun handle(request: Request, context: HttpContext): Response = response.also { requests.add(request) }
    }

  private val handlers: List<StationServiceRequestHandler<*, *>> =
    listOf(discovery, rest(ProjectPopupService, Unit), rest(ToolInstallMetaInfo, ToolInstallResponse(true)))

  /**
   * Lazy, so start and hello bind the station socket only once however often they are called.
   */
  private val server by lazy { serve(scope, { StationConstants.stationAddress }, handlers) }

  /** Starts the station once for the whole test run, before the IDE's discovery looks for it. */
  fun start() {
    server
  }

  /**
   * Says [value] to the connected IDE and waits until the IDE's discovery knows it; null ends the
   * connection, so that the IDE forgets the station.
   */
  fun hello(value: StationHello?): Unit = runBlocking {
    start()
    // With no hello ever given there is no connection to end and nothing to wait for.
    if (value == null && hello == null) return@runBlocking
    hello = value
    clients.forEach { if (value != null) it.send(value) else it.close() }
    // The expected state is built from the hello; null means the IDE has no station connection.
    val expected = value?.let { StationConnection("", it.version, it.knownEndpoints, it.pid) }
    withTimeout(20_000) {
      @Suppress("OPT_IN_USAGE")
      IdeStationServerService.getInstance().discoveryService.filterNotNull().flatMapLatest { it.connectionState }.first { it == expected }
    }
  }
}
