/*
 * After the application initializes, requests the server service asynchronously outside headless
 * mode, so its constructor starts discovery. In headless mode the service is not created here.
 */
package com.intellij.station.core.services

import com.intellij.ide.ApplicationInitializedListener
import com.intellij.idea.AppMode
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx

internal class IdeStationServiceInitializedListener : ApplicationInitializedListener {
    override suspend fun execute() {
        if (!AppMode.isHeadless()) {
            (ApplicationManager.getApplication() as ComponentManagerEx).getServiceAsync(IdeStationServerService::class.java)
        }
    }
}
