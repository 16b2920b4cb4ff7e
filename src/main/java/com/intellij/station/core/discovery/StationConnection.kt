package com.intellij.station.core.discovery

/**
 * Connection details of a Station host application.
 */
data class StationConnection(
  val connectionId: String,
  val version: String,
  val knownEndpoints: List<String>,
  val pid: Long? = null,
)
