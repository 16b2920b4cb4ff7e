/*
 * Forces creation of StationRecentProjectsService in non-headless sessions. It is always created
 * when the welcome screen appears, and at application start only if a registry flag asks for it.
 */
package com.intellij.station.backend.split.recents

import com.intellij.ide.AppLifecycleListener
import com.intellij.idea.AppMode
import com.intellij.openapi.components.service
import com.intellij.openapi.util.registry.Registry

internal class StationRecentProjectsServiceAppListener : AppLifecycleListener {
  override fun welcomeScreenDisplayed() {
    if (AppMode.isHeadless()) return

    // Requesting the service makes sure it is initialized
    service<StationRecentProjectsService>()
  }

  override fun appStarted() {
    if (AppMode.isHeadless()) return

    // The flag defaults to false, so normally the service is not created this early.
    if (Registry.`is`("toolbox.recent.projects.earlier.init", false)) {
      service<StationRecentProjectsService>()
    }
  }
}
