// Stand-in for the IDE host's progress API: the title is printed and the action runs.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import standin.host.Host

class ModalTaskOwner private constructor() {
  companion object {
    private val guessed = ModalTaskOwner()

    @JvmStatic fun guess(): ModalTaskOwner = guessed
  }
}

fun <T> runWithModalProgressBlocking(owner: ModalTaskOwner, title: String, action: suspend CoroutineScope.() -> T): T {
  Host.println("progress: $title")
  return runBlocking { action() }
}

suspend fun <T> Project.withBackgroundProgress(title: String, action: suspend CoroutineScope.() -> T): T =
  withBackgroundProgress(this, title, true, action)

suspend fun <T> withBackgroundProgress(project: Project, title: String, cancellable: Boolean, action: suspend CoroutineScope.() -> T): T {
  Host.println("background progress: $title")
  return coroutineScope { action() }
}
