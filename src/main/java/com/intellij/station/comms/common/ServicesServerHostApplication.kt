/*
 * Describes a server host: the endpoint names it knows, the handler for each endpoint, and the
 * Unix domain socket address it binds to.
 */
package com.intellij.station.comms.common

import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.comms.common.utils.StationConstants
import java.net.UnixDomainSocketAddress

interface ServicesServerHostApplication {
	companion object {
		/**
		 * Private placeholder with no endpoints and no handlers, bound to the station's constant
		 * socket address.
		 */
		private val dummy = object : ServicesServerHostApplication {
			override val knownEndpoints: List<String>
				get() = emptyList()
			override fun getServiceForEndpoint(endpoint: String): Nothing? = null
			override val bindAddress: UnixDomainSocketAddress
				get() = StationConstants.stationAddress
		}
	}

	val knownEndpoints: List<String>
	fun getServiceForEndpoint(endpoint: String): StationServiceRequestHandler<*, *>?
	val bindAddress: UnixDomainSocketAddress
	/**
	 * Null unless an implementation overrides it.
	 */
	val additionalLinkAddress: UnixDomainSocketAddress? get() = null
}
