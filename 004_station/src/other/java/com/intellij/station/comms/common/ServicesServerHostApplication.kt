package com.intellij.station.comms.common

import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.comms.common.utils.StationConstants
import java.net.UnixDomainSocketAddress

interface ServicesServerHostApplication {
  /**
   * List of known endpoints in the current host.
   */
  val knownEndpoints: List<String>

  /**
   * Returns handler for the given endpoint, or null if there is none
   */
  fun getServiceForEndpoint(endpoint: String): StationServiceRequestHandler<*, *>?

  /**
   * Socket address the current app is bound to
   */
  val bindAddress: UnixDomainSocketAddress

  /**
   * The dummy host knows no endpoints and resolves every lookup to null, yet still reports the
   * shared station address so callers always get a usable bind address.
   */
  companion object {
    val dummy: ServicesServerHostApplication = object : ServicesServerHostApplication {
      override val knownEndpoints: List<String> get() = emptyList()
      // Declaring the return type as Nothing? narrows the override; only null can be returned.
      override fun getServiceForEndpoint(endpoint: String): Nothing? = null
      override val bindAddress: UnixDomainSocketAddress get() = StationConstants.stationAddress
    }
  }
}
