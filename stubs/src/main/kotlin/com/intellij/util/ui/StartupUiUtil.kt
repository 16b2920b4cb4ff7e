// Stand-in for the IDE host's AWT listener helper.
package com.intellij.util.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.Toolkit
import java.awt.event.AWTEventListener

object StartupUiUtil {
  /** Listens to AWT events of the mask until parent is disposed. */
  @JvmStatic
  fun addAwtListener(mask: Long, parent: Disposable, listener: AWTEventListener) {
    Toolkit.getDefaultToolkit().addAWTEventListener(listener, mask)
    Disposer.register(parent) { Toolkit.getDefaultToolkit().removeAWTEventListener(listener) }
  }
}
