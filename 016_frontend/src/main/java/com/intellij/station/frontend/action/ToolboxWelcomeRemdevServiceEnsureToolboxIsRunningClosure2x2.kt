package com.intellij.station.frontend.action

import kotlinx.coroutines.Deferred

internal class ToolboxWelcomeRemdevServiceEnsureToolboxIsRunningClosure2x2(private val openTask: Deferred<Unit>, private val connectTask: Deferred<Any>) {
  suspend operator fun invoke(): Any {
    // A failed open means no connection will come, so the connect wait is cancelled and the open
    // error rethrown.
    openTask.getCompletionExceptionOrNull()?.let {
      connectTask.cancel()
      throw it
    }

    return connectTask.await()
  }
}
