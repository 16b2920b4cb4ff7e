/*
 * Gets an SLF4J logger named after the reified class T.
 */
package com.intellij.station.comms.common.utils

import org.slf4j.Logger
import org.slf4j.LoggerFactory

object Logging {
    inline fun <reified T> logger(): Logger = LoggerFactory.getLogger(T::class.java)
}
