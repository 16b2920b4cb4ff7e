// Stand-in for the IDE host's freeze listener topic; this host does not watch for freezes.
package com.intellij.diagnostic

import java.nio.file.Path

interface IdePerformanceListener {
  fun uiFreezeStarted(reportDir: Path) {}
  fun uiFreezeFinished(durationMs: Long, reportDir: Path?) {}
}
