package com.intellij.station.frontend.split

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

/**
 * Must match the properties file path and the PropertyKey annotation below.
 */
@NonNls
private const val BUNDLE: String = "messages.StationFrontendSplitBundle"

/**
 * The bundle is resolved through this object's class, so the file must be on its class path.
 */
internal object StationFrontendSplitBundle : DynamicBundle(StationFrontendSplitBundle::class.java, BUNDLE) {
  /**
   * Keys must exist in the messages.StationFrontendSplitBundle properties file; params fill its
   * placeholders in order.
   */
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): @Nls String =
    getMessage(key, *params)
}
