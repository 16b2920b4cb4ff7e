/*
 * Request body for an IDE exit, carrying three boolean flags that kotlinx.serialization can
 * encode.
 */
package com.intellij.station.comms.common.services

import kotlinx.serialization.Serializable

@Serializable
data class IdeExitRequest(
  val userInitiated: Boolean,
  val force: Boolean,
  val restart: Boolean
)
