/*
 * Defines two telemetry scopes, with discovery nested under the station scope.
 */
package com.intellij.station.core.services

import com.intellij.platform.diagnostic.telemetry.Scope

import kotlin.jvm.JvmField

@JvmField
val STATION: Scope = Scope("station")

/**
 * Declared after STATION so the parent scope is initialized first.
 */
@JvmField
val DISCOVERY: Scope = Scope("discovery", STATION)
