// Stand-in for the IDE host's progress API: the title is printed and the action runs.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import standin.host.Host
import java.util.concurrent.ConcurrentHashMap

class ModalTaskOwner private constructor() {
  companion object {
    private val guessed = ModalTaskOwner()

    @JvmStatic fun guess(): ModalTaskOwner = guessed
  }
}

fun <T> runWithModalProgressBlocking(owner: ModalTaskOwner, title: String, action: suspend CoroutineScope.() -> T): T {
  Host.println("progress: $title")
  // Plain runBlocking, so on the EDT it stops event dispatch, whereas the IDE keeps pumping
  // events.
  return runBlocking { action() }
}

suspend fun <T> Project.withBackgroundProgress(title: String, action: suspend CoroutineScope.() -> T): T =
  withBackgroundProgress(this, title, true, action)

/** Cancellable background progresses now running, with their titles; the IDE example's `cancel` cancels them. */
val runningProgresses: MutableMap<Job, String> = ConcurrentHashMap()

suspend fun <T> withBackgroundProgress(project: Project, title: String, cancellable: Boolean, action: suspend CoroutineScope.() -> T): T {
  Host.println("background progress: $title")
  return coroutineScope {
    if (cancellable) runningProgresses[coroutineContext.job] = title
    try {
      action()
    }
    finally {
      runningProgresses.remove(coroutineContext.job)
      Host.println("background progress ended: $title")
    }
  }
}
