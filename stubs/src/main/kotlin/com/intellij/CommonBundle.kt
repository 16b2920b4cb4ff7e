// Stand-in for the IDE host's common messages.
package com.intellij

object CommonBundle {
  /**
   * Always English here; IntelliJ reads it from a localized bundle.
   */
  @JvmStatic
  fun getCancelButtonText(): String = "Cancel"
}
