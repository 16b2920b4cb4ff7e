// Stand-in for the remote-development host's activity tracker: no controller has joined.
package com.jetbrains.rdserver.unattendedHost.status

class UnattendedHostActivityTracker private constructor() {
  private val started = System.currentTimeMillis()

  /**
   * These are fixed here, unlike the host, which tracks them: no controller ever joins and no
   * progress ever runs.
   */
  val isControllerConnected: Boolean get() = false
  val secondsSinceLastControllerActivity: Long get() = (System.currentTimeMillis() - started) / 1000
  val anyProgressRunning: Boolean get() = false

  companion object {
    private val instance = UnattendedHostActivityTracker()

    @JvmStatic fun getInstance(): UnattendedHostActivityTracker = instance
  }
}
