// Stand-in for the IDE host's activity counter, which tells the UI to update its actions.
package com.intellij.ide

import java.util.concurrent.atomic.AtomicInteger

class ActivityTracker private constructor() {
  private val count = AtomicInteger()

  fun inc() {
    count.incrementAndGet()
  }

  companion object {
    private val instance = ActivityTracker()

    @JvmStatic fun getInstance(): ActivityTracker = instance
  }
}
