/*
 * Localized messages of the station core, looked up by key in the messages.StationBundle resource
 * bundle.
 */
package com.intellij.station.core

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE: String = "messages.StationBundle"

internal object StationBundle : DynamicBundle(StationBundle::class.java, BUNDLE) {
  /**
   * Params fill the message's placeholders in order.
   */
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): @Nls String =
    getMessage(key, *params)
}
