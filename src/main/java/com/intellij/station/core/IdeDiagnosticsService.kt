package com.intellij.station.core

import com.intellij.diagnostic.IdePerformanceListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

@Service
class IdeDiagnosticsService : Disposable {
  companion object {
    fun getInstance(): IdeDiagnosticsService = service()

    /**
     * Kept in the companion so the listener, which holds no service reference, can set it. One
     * flag serves the whole application. Volatile, since the watchdog thread sets it and any
     * thread reads it.
     */
    @Volatile
    private var backendUnresponsive = false
  }

  val isBackendUnresponsive: Boolean
    get() = backendUnresponsive

  class PerformanceListener : IdePerformanceListener {
    override fun uiFreezeStarted(reportDir: Path) {
      backendUnresponsive = true
    }

    override fun uiFreezeFinished(durationMs: Long, reportDir: Path?) {
      backendUnresponsive = false
    }
  }


  /**
   * Returns (modal dialog opened, main thread timed out); waits up to 5 seconds for the EDT.
   */
  fun checkMainThreadStatus(): Pair<Boolean, Boolean> {
    // Already on the EDT, waiting on invokeLater would block its own queue, so check directly.
    if (ApplicationManager.getApplication().isDispatchThread) {
      return isModalDialogOpenedImpl() to false
    }
    val doneFuture = CompletableFuture<Boolean>()
    ApplicationManager.getApplication().invokeLater({
      doneFuture.complete(isModalDialogOpenedImpl())
    }, ModalityState.any())
    return try {
      doneFuture.get(5, TimeUnit.SECONDS) to false
    } catch (_: TimeoutException) {
      false to true
    }
  }

  private fun isModalDialogOpenedImpl(): Boolean {
    return ModalityState.current() != ModalityState.nonModal()
  }

  override fun dispose() {}
}
