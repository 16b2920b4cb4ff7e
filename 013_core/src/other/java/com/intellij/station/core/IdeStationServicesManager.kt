/*
 * Keeps one service client per service name, created on first request and shared by later callers.
 * The name is parsed as a URI to get a REST connector from the provider, and an anonymous
 * Transport passes each request's bytes to that connector and returns its reply.
 */
package com.intellij.station.core

import com.intellij.openapi.diagnostic.Logger
import com.intellij.station.comms.common.services.ServiceClient
import com.intellij.station.comms.common.services.ServiceMetaInfo
import com.intellij.station.comms.common.services.Transport
import com.intellij.station.core.connection.IdeConnectorProvider
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

class IdeStationServicesManager(private val connectorProvider: IdeConnectorProvider) {
    private val logger = Logger.getInstance(IdeStationServicesManager::class.java)
    private val serviceClients = ConcurrentHashMap<String, ServiceClient<*, *>>()

    @Suppress("UNCHECKED_CAST")
    fun <T, S : Any> getClient(metaInfo: ServiceMetaInfo<T, S>): ServiceClient<T, S>? {
        // Creation runs at most once per name; if URI.create throws on a malformed name, nothing
        // is stored and the exception reaches the caller.
        return serviceClients.computeIfAbsent(metaInfo.name) { name ->
            val connector = connectorProvider.getRestConnector(URI.create(name))

            val transport = object : Transport {
                override suspend fun send(data: ByteArray): ByteArray? {
                    return connector.send(data)
                }
            }

            ServiceClient(transport, metaInfo)
        }.let { serviceClient ->
            serviceClient as? ServiceClient<T, S>
        }.also { client ->
            logger.info("Client for station service ${metaInfo.name} found: ${client != null}")
        }
    }
}
