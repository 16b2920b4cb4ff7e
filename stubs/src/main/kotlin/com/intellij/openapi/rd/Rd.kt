// Stand-in for the IDE host's bridge between rd lifetimes and disposables.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime

/** A disposable that is disposed when the lifetime ends. */
fun Lifetime.createNestedDisposable(): Disposable {
  val disposable = Disposer.newDisposable()
  onTermination { Disposer.dispose(disposable) }
  return disposable
}
