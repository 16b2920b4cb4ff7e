// Stand-in for the IDE host's application lifecycle topic; the IDE example tells its listeners.
package com.intellij.ide

interface AppLifecycleListener {
  fun appStarted() {}
  fun welcomeScreenDisplayed() {}
}
