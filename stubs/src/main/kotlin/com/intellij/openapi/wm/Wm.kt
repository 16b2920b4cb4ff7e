// Stand-in for the IDE host's window manager: project frames are plain Swing frames.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import java.awt.KeyboardFocusManager
import java.awt.Window

interface IdeFrame {
  val project: Project?
}

class WindowManager private constructor() {
  val allProjectFrames: Array<IdeFrame>
    get() = Window.getWindows().filter { it is IdeFrame && it.isDisplayable }.map { it as IdeFrame }.toTypedArray()

  @get:JvmName("mostRecentFocusedWindow")
  val mostRecentFocusedWindow: Window?
    get() = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow

  fun getMostRecentFocusedWindow(): Window? = mostRecentFocusedWindow

  companion object {
    private val instance = WindowManager()

    @JvmStatic fun getInstance(): WindowManager = instance
  }
}

class IdeFocusManager private constructor() {
  /**
   * Null while a dialog or other non-frame window is active; the IDE keeps the last focused frame.
   */
  val lastFocusedFrame: IdeFrame?
    get() = WindowManager.getInstance().mostRecentFocusedWindow as? IdeFrame

  companion object {
    private val instance = IdeFocusManager()

    @JvmStatic fun getGlobalInstance(): IdeFocusManager = instance
  }
}
