/*
 * Supplies the Netty connector with an IDE-specific REST handler and holds a process-wide lock
 * flag that callers set and read through static accessors.
 */
package com.intellij.station.core.connection

import com.intellij.station.comms.common.netty.client.NettyConnectorProvider
import com.intellij.station.comms.common.netty.rest.IdeRestClientHandler
import com.intellij.station.comms.common.netty.rest.RestClientHandler
import com.intellij.station.core.IdeServicesHostApplication

object IdeConnectorProvider : NettyConnectorProvider() {
  /**
   * The getter builds a new handler on every read, using the current IDE id.
   */
  override val restHandler: RestClientHandler
    get() = IdeRestClientHandler(IdeServicesHostApplication.getIdeId())


  /**
   * Starts false; only setLocked changes it.
   */
  private var locked: Boolean = false

  init {
    if (isLocked()) {
      setLocked(true)
    }
  }

  @JvmStatic
  fun setLocked(value: Boolean) {
    locked = value
  }

  @JvmStatic
  fun isLocked(): Boolean = locked

  @JvmStatic
  fun isUnlocked(): Boolean = !isLocked()
}
