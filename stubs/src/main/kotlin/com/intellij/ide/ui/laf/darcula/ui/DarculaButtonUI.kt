// Stand-in for the IDE host's button look: the key a button sets to be drawn as the default one.
package com.intellij.ide.ui.laf.darcula.ui

object DarculaButtonUI {
  const val DEFAULT_STYLE_KEY: String = "JButton.defaultStyle"
}
