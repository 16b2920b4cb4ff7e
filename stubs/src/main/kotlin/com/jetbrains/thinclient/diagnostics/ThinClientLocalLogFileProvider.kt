// Stand-in for the thin client's providers of extra log files for its diagnostics.
package com.jetbrains.thinclient.diagnostics

import java.nio.file.Path

interface ThinClientLocalLogFileProvider {
  fun getLogEntryPath(): String
  suspend fun receiveLogsFilePath(): Path?
}
