/*
 * Localized messages of the station frontend, read by key from messages.StationFrontendBundle;
 * params fill the placeholders in order.
 */
package com.intellij.station.frontend

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE: String = "messages.StationFrontendBundle"

internal object StationFrontendBundle : DynamicBundle(StationFrontendBundle::class.java, BUNDLE) {
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): @Nls String =
    getMessage(key, *params)
}
