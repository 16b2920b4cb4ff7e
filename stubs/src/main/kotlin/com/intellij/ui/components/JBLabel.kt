// Stand-in for the IDE host's label: a plain Swing label.
package com.intellij.ui.components

import javax.swing.JLabel

open class JBLabel : JLabel()
