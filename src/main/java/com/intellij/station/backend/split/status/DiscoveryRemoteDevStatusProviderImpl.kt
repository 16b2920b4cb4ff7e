/*
 * Reports this host's remote development status for discovery, read fresh from the unattended-mode
 * and activity-tracker singletons on every property access. The status is null unless unattended
 * mode is on and a direct join link exists.
 */
package com.intellij.station.backend.split.status

import com.intellij.openapi.diagnostic.logger
import com.intellij.station.comms.common.discovery.IntelliJRemoteDevStatus
import com.intellij.station.core.discovery.DiscoveryRdInfoProviderExtension
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import com.jetbrains.rdserver.unattendedHost.status.UnattendedHostActivityTracker

class DiscoveryRemoteDevStatusProviderImpl : DiscoveryRdInfoProviderExtension {
  companion object {
    private val logger = logger<DiscoveryRemoteDevStatusProviderImpl>()
  }

  override val remoteDevStatus: IntelliJRemoteDevStatus?
    get() {
      val hostManager = UnattendedModeManagerImpl.getInstance()
      if (!hostManager.isUnattendedMode) return null
      // In unattended mode, a missing link is logged as a warning and yields null, not a status
      // without a link.
      val joinLink = hostManager.remoteDevDirectLink() ?: run {
        logger.warn("Remote Dev mode is enabled, but there's no join link during status request")
        return null
      }
      val activityTracker = UnattendedHostActivityTracker.getInstance()
      // Arguments are the join link, controller connection, seconds since last controller activity
      // and whether any progress is running.
      return IntelliJRemoteDevStatus(
        joinLink,
        activityTracker.isControllerConnected,
        activityTracker.secondsSinceLastControllerActivity,
        activityTracker.anyProgressRunning
      )
    }
}
