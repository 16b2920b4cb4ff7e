/*
 * Exposes the remote-development status from the extensions registered on one extension point. It
 * uses the first registered implementation and logs a single warning when several are registered.
 */
package com.intellij.station.core.discovery

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.station.comms.common.discovery.IntelliJRemoteDevStatus
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface DiscoveryRdInfoProviderExtension {
  val remoteDevStatus: IntelliJRemoteDevStatus?

  companion object {
    private val EP_NAME = ExtensionPointName<DiscoveryRdInfoProviderExtension>("com.intellij.station.discovery.remoteDevExtension")
    private var warnedAboutMultipleImpls = false
    private val logger = Logger.getInstance(DiscoveryRdInfoProviderExtension::class.java)

    internal val remoteDevStatus: IntelliJRemoteDevStatus?
      get() {
        val implementations = EP_NAME.extensionList
        // The flag limits the warning to the first read that sees several implementations. The
        // flag is not synchronized.
        if (implementations.size > 1 && !warnedAboutMultipleImpls) {
          warnedAboutMultipleImpls = true
          logger.warn("There are more than one implementation for ${EP_NAME.name}: ${implementations.joinToString { it.javaClass.simpleName }}")
        }
        // Yields null when no implementation is registered.
        return implementations.firstOrNull()?.remoteDevStatus
      }
  }
}
