// Stand-in for the IDE host's message bus: listeners subscribed per topic while their scope lives.
package com.intellij.util.messages

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

class Topic<L : Any>(val listenerClass: Class<L>)

class MessageBus {
  private val listeners = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun connect(scope: CoroutineScope): MessageBusConnection = MessageBusConnection(scope)

  inner class MessageBusConnection(private val scope: CoroutineScope) {
    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
      val entry = topic to handler
      listeners.add(entry)
      scope.coroutineContext.job.invokeOnCompletion { listeners.remove(entry) }
    }
  }
}
