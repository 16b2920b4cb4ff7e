// Stand-in for the IDE host's utilities.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.NonCancellable

val application: Application get() = ApplicationManager.getApplication()

fun CoroutineScope.awaitCancellationAndInvoke(action: suspend CoroutineScope.() -> Unit) {
  launch {
    try {
      awaitCancellation()
    }
    finally {
      withContext(NonCancellable) { action() }
    }
  }
}

object PlatformUtils {
  /**
   * Here the idea.commercial system property decides, true when unset; the host goes by its
   * product instead.
   */
  @JvmStatic fun isCommercialEdition(): Boolean = System.getProperty("idea.commercial", "true").toBoolean()
}

object SystemProperties {
  @JvmStatic fun getUserHome(): String = System.getProperty("user.home")
}
