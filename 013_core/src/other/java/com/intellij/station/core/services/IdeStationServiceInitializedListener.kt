/*
 * On application startup, creates the discovery server service only on a remote development host,
 * so its `init` starts discovery there; in other modes the service is created only when something
 * requests it.
 */
package com.intellij.station.core.services

import com.intellij.ide.ApplicationInitializedListener
import com.intellij.idea.AppMode
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.serviceAsync

class IdeStationServiceInitializedListener : ApplicationInitializedListener {
    override suspend fun execute() {
        if (AppMode.isRemoteDevHost()) {
            val app = ApplicationManager.getApplication()
            app.serviceAsync<IdeStationServerService>()
        }
    }
}
