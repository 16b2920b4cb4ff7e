/*
 * Holds a status message, its severity type and an optional list of fixes.
 */
package com.intellij.station.frontend.split

internal class StatusFromStation(val message: String, val type: StatusType, val fixes: List<Fix> = emptyList())
