// Stand-in for the IDE host's icon set: blank icons.
package com.intellij.icons

import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

object AllIcons {
  private fun blank(): Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))

  object Ide {
    @JvmField val Gift: Icon = blank()
  }

  object Nodes {
    @JvmField val Plugin: Icon = blank()
  }
}
