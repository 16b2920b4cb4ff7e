/*
 * At application startup, loads the station server service asynchronously, but only when the IDE
 * runs as a remote development host; otherwise nothing is created.
 */
package com.intellij.station.core.services

import com.intellij.ide.ApplicationInitializedListener
import com.intellij.idea.AppMode
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.serviceAsync

class IdeStationServiceInitializedListener : ApplicationInitializedListener {
  override suspend fun execute() {
    if (AppMode.isRemoteDevHost()) {
      ApplicationManager.getApplication().serviceAsync<IdeStationServerService>()
    }
  }
}
