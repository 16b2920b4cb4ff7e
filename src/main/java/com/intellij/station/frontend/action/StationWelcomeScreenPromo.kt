package com.intellij.station.frontend.action

import com.intellij.openapi.util.registry.Registry

/**
 * Whether the welcome screen offers the station app's remote development entry.
 */
internal fun isStationWelcomeScreenPromoEntryPointEnabled(): Boolean =
  Registry.`is`("station.enable.welcome.screen.promo", false)
