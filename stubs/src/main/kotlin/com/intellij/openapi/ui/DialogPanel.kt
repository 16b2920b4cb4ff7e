// Stand-in for the IDE host's panel made by the UI DSL: a plain Swing panel.
package com.intellij.openapi.ui

import java.awt.LayoutManager
import javax.swing.JPanel

class DialogPanel(layout: LayoutManager) : JPanel(layout)
