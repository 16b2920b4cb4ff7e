// Stand-in for the IDE host's disposable.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
