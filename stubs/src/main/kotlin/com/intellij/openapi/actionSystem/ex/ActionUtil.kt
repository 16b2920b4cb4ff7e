// Stand-in for the IDE host's presentation keys that the welcome screen and popups read.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.util.Key
import javax.swing.JComponent

object ActionUtil {
  @JvmField val INLINE_ACTIONS: Key<List<AnAction>> = Key.create("INLINE_ACTIONS")
  @JvmField val POPUP_AD_TEXT: Key<String> = Key.create("POPUP_AD_TEXT")
  @JvmField val SECONDARY_TEXT: Key<String> = Key.create("SECONDARY_TEXT")
}

interface CustomComponentAction {
  companion object {
    /** The component a toolbar shows for the action. */
    val COMPONENT_KEY: Key<JComponent> = Key.create("COMPONENT_KEY")
  }
}
