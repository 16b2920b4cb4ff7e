/*
 * Gives thin-client diagnostics the Toolbox log: a fixed entry name and, while a link handler
 * exists, a log path fetched from the station service.
 */
package com.intellij.station.frontend.split

import com.intellij.openapi.components.service
import com.intellij.station.comms.common.services.RequestToolboxLogsMetaInfo
import com.intellij.station.core.services.IdeStationServicesClient
import com.jetbrains.thinclient.diagnostics.ThinClientLocalLogFileProvider
import java.nio.file.Path

public class ToolboxLocalLogFileProvider : ThinClientLocalLogFileProvider {
  override fun getLogEntryPath(): String {
    return "Toolbox/toolbox.log"
  }

  /**
   * Returns null without asking the station when no link handler is held, and also when the
   * response has no path; otherwise the string becomes a Path.
   */
  override suspend fun receiveLogsFilePath(): Path? {
    if (service<ToolboxConnectionHolder>().linkHandler == null) return null
    return IdeStationServicesClient.getInstance().request(RequestToolboxLogsMetaInfo, RequestToolboxLogsMetaInfo.RequestLogs).pathToLogFile?.let {
      Path.of(it)
    }
  }
}
