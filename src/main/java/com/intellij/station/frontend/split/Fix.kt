/*
 * Pairs a user-visible action label with the callback that applies it.
 */
package com.intellij.station.frontend.split

class Fix(val actionText: String, val applyFix: () -> Unit)
