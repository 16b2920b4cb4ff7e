// Stand-in for the IDE host's window manager listener.
package com.intellij.openapi.wm.ex

import com.intellij.util.messages.Topic

interface WindowManagerListener {
  fun onFramesChanged() {}

  companion object {
    @JvmField
    val TOPIC: Topic<WindowManagerListener> = Topic(WindowManagerListener::class.java)
  }
}
