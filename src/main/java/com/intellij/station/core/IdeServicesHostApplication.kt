/*
 * Serves request handlers for the station endpoints declared by extensions, and gives the Unix
 * domain socket path the server binds to. Endpoints come from the extension point list, and a
 * handler is resolved on its first request and reused from the cache after that.
 */
package com.intellij.station.core

import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.comms.common.utils.StationConstants
import com.intellij.station.core.services.ServiceImplementationBean
import java.net.UnixDomainSocketAddress
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Provides handlers for the services registered in [EP_NAME].
 * Handlers are looked up lazily and cached per endpoint.
 */
open class IdeServicesHostApplication : ServicesServerHostApplication {
  companion object {
    val EP_NAME: ExtensionPointName<ServiceImplementationBean<StationServiceRequestHandler<*, *>>> =
      ExtensionPointName("com.intellij.station.core.handler")

    fun getInstance(): IdeServicesHostApplication {
      return service()
    }
  }

  /**
   * A fresh random UUID is generated each time this object is constructed.
   */
  val ideId: String = UUID.randomUUID().toString()

  private val serviceCache = ConcurrentHashMap<String, StationServiceRequestHandler<*, *>?>()

  override val knownEndpoints: List<String> get() = EP_NAME.extensionList.map { it.endpoint }

  /**
   * computeIfAbsent records nothing when the lookup returns null, so an unknown endpoint is
   * searched again on every call.
   */
  override fun getServiceForEndpoint(endpoint: String): StationServiceRequestHandler<*, *>? = serviceCache.computeIfAbsent(endpoint) {
    getServiceForEndpointImpl(it)
  }

  internal fun getServiceForEndpointImpl(endpoint: String): StationServiceRequestHandler<*, *>? = EP_NAME.findFirstSafe {
    it.endpoint == endpoint
  }?.let {
    // The check runs only when JVM assertions are enabled.
    it.instance.also {
      assert(it.metaInfo.endpoint == endpoint) { "Handled endpoint mismatch: declared $endpoint, actual ${it.metaInfo.endpoint}" }
    }
  }

  /**
   * The path is rebuilt on each read; for user dev and pid 4242 the file is
   * jb.station.ij.dev.4242.sock in the temp directory.
   */
  override val bindAddress: UnixDomainSocketAddress get() {
    val processId = ProcessHandle.current().pid()
    val (tempDir, userName) = StationConstants.baseDirectoryAndUserName
    return UnixDomainSocketAddress.of(Path.of(tempDir, "jb.station.ij.$userName.$processId.sock"))
  }
}
