// Stand-in for the thin client's connection progress window and restart handlers.
package com.jetbrains.thinclient.comms

import kotlinx.coroutines.flow.Flow

abstract class ConnectionProgressWindow {
  abstract fun isCancelled(): Flow<Boolean>
  abstract fun show()
  abstract fun notifyConnectionEstablished()
  abstract fun close()
}

interface ClientRestartHandler {
  /** Returns true when this handler takes over the restart; onActualRestart runs before it. */
  fun restartClient(onActualRestart: () -> Unit): Boolean
}
