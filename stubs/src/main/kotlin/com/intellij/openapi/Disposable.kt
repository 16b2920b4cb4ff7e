// Stand-in for the IDE host's disposable.
package com.intellij.openapi

interface Disposable {
  fun dispose()
}
