// Stand-in for the IDE host's disposer: a tree of disposables, children disposed before their parent.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.IdentityHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()

  @JvmStatic
  fun newDisposable(): Disposable = Disposable { }

  @JvmStatic
  @Synchronized
  fun register(parent: Disposable, child: Disposable) {
    children.getOrPut(parent) { mutableListOf() }.add(child)
  }

  @JvmStatic
  fun dispose(disposable: Disposable) {
    val list = synchronized(this) { children.remove(disposable) }
    list?.asReversed()?.forEach { dispose(it) }
    disposable.dispose()
  }
}
