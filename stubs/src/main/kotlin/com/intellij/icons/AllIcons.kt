// Stand-in for the IDE host's icon set: blank icons.
package com.intellij.icons

import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.UIManager

object AllIcons {
  private fun blank(): Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))

  object Ide {
    @JvmField val Gift: Icon = blank()
  }

  object General {
    /**
     * Swing's dialog icon, not IntelliJ's 16-pixel one; blank if absent.
     */
    @JvmField val Warning: Icon = UIManager.getIcon("OptionPane.warningIcon") ?: blank()
    @JvmField val Error: Icon = UIManager.getIcon("OptionPane.errorIcon") ?: blank()
  }

  object Nodes {
    @JvmField val Plugin: Icon = blank()
  }
}
