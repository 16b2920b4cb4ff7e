// Stand-in for the IDE host's welcome screen keys and settings.
package com.intellij.openapi.wm.impl.welcomeScreen

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.util.Key
import javax.swing.Icon

object WelcomeScreenActionsUtil {
  @JvmField val NON_MODAL_WELCOME_SCREEN: DataKey<Boolean> = DataKey.create("NON_MODAL_WELCOME_SCREEN")
  @JvmField val TEXT_BUTTON_RIGHT_ICON: Key<Icon> = Key.create("TEXT_BUTTON_RIGHT_ICON")
  @JvmField val INLINE_ACTIONS_POPUP_AD_TEXT: Key<String> = Key.create("INLINE_ACTIONS_POPUP_AD_TEXT")
}

object FlatWelcomeFrame {
  @JvmField val USE_TABBED_WELCOME_SCREEN: Boolean = System.getProperty("use.tabbed.welcome.screen", "true").toBoolean()
}
