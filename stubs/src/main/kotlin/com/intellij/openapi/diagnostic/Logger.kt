// Stand-in for the IDE host's logger, handing on to slf4j.
package com.intellij.openapi.diagnostic

import org.slf4j.LoggerFactory
import java.lang.invoke.MethodHandles

class Logger private constructor(private val delegate: org.slf4j.Logger) {
  val isDebugEnabled: Boolean get() = delegate.isDebugEnabled

  fun debug(message: String) = delegate.debug(message)
  fun debug(message: String, t: Throwable?) = delegate.debug(message, t)
  fun info(message: String) = delegate.info(message)
  fun warn(message: String) = delegate.warn(message)
  fun warn(message: String, t: Throwable?) = delegate.warn(message, t)
  fun error(message: String) = delegate.error(message)
  fun error(message: String, t: Throwable?) = delegate.error(message, t)

  companion object {
    // The IDE names this logger "#" plus the class name; slf4j here gets the bare class.
    @JvmStatic fun getInstance(type: Class<*>): Logger = Logger(LoggerFactory.getLogger(type))
    @JvmStatic fun getInstance(name: String): Logger = Logger(LoggerFactory.getLogger(name))
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

@Suppress("NOTHING_TO_INLINE")
inline fun fileLogger(): Logger = Logger.getInstance(MethodHandles.lookup().lookupClass())

inline fun Logger.debug(lazyMessage: () -> String) {
  if (isDebugEnabled) debug(lazyMessage())
}
