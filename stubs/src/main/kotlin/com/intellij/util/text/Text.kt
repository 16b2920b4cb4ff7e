// Stand-in for the IDE host's text helpers.
package com.intellij.util.text

/** Null for a null or empty text. */
fun String?.nullize(): String? = if (isNullOrEmpty()) null else this
