/*
 * Station websocket state for display. Each case supplies a localized message and a severity:
 * Connecting and Connected show as progress, and an Error's severity follows its finality.
 */
package com.intellij.station.frontend.split

import org.jetbrains.annotations.Nls

/**
 * State of the websocket to the station. A final error is one after which no reconnect follows.
 */
sealed class StationConnectionStatus {
  abstract val message: @Nls String
  abstract val type: StatusType

  object Connecting : StationConnectionStatus() {
    override val message: String get() = StationFrontendSplitBundle.message("station.progress.connecting")
    override val type: StatusType get() = StatusType.Progress
  }

  object Connected : StationConnectionStatus() {
    override val message: String get() = StationFrontendSplitBundle.message("station.progress.connected")
    override val type: StatusType get() = StatusType.Progress
  }

  class Error(override val message: @Nls String, val isFinal: Boolean) : StationConnectionStatus() {
    /**
     * For example, Error(text, isFinal = true) shows as FatalError, and with false it shows as
     * Error.
     */
    override val type: StatusType get() = if (isFinal) StatusType.FatalError else StatusType.Error
  }
}
