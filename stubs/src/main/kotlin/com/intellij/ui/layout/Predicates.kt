// Stand-in for the IDE host's UI predicates: a value that tells its listeners when it changes.
package com.intellij.ui.layout

import java.util.concurrent.CopyOnWriteArrayList

abstract class ComponentPredicate {
  abstract operator fun invoke(): Boolean
  abstract fun addListener(listener: (Boolean) -> Unit)
}

class ValueComponentPredicate(private var value: Boolean) : ComponentPredicate() {
  private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

  override fun invoke(): Boolean = value

  override fun addListener(listener: (Boolean) -> Unit) {
    listeners.add(listener)
  }

  fun set(value: Boolean) {
    this.value = value
    listeners.forEach { it(value) }
  }
}
