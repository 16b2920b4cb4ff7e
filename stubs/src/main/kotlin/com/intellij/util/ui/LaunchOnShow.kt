// Stand-in for the IDE host's coroutines bound to a component being shown. Without a display no
// component is ever shown, so there a component counts as shown from the start.
package com.intellij.util.ui

import com.intellij.openapi.application.EDT
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import standin.host.Host
import java.awt.Component
import java.awt.GraphicsEnvironment
import java.awt.event.HierarchyEvent
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** Runs the block on the UI thread each time the component is shown, and cancels it when the component is hidden. */
fun Component.launchOnShow(debugName: String, context: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> Unit): Job =
  launchWhileShown(debugName, context, once = false, block)

/** Runs the block on the UI thread the first time the component is shown. */
fun Component.launchOnceOnShow(debugName: String, context: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> Unit): Job =
  launchWhileShown(debugName, context, once = true, block)

private fun Component.launchWhileShown(debugName: String, context: CoroutineContext, once: Boolean, block: suspend CoroutineScope.() -> Unit): Job {
  val parent = Job()
  var current: Job? = null
  var launched = false
  fun update() {
    val shown = isShowing || GraphicsEnvironment.isHeadless()
    if (shown && current == null && !(once && launched)) {
      launched = true
      current = Host.scope.launch(parent + Dispatchers.EDT + CoroutineName(debugName) + context, block = block)
    }
    else if (!shown && current != null) {
      current?.cancel()
      current = null
    }
  }
  addHierarchyListener { e -> if (e.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L) update() }
  update()
  return parent
}
