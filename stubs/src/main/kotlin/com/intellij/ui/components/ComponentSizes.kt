// Stand-in for the IDE host's component helpers: borders and fixed sizes.
package com.intellij.ui.components

import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.border.Border

fun <T : JComponent> T.withBorder(border: Border): T = apply { this.border = border }

/** The width is fixed; the height stays the one the layout asks for. */
fun <T : JComponent> T.withPreferredWidth(width: Int): T = apply { putClientProperty(PREFERRED_WIDTH, width) }

fun <T : JComponent> T.withMinimumWidth(width: Int): T = apply { minimumSize = Dimension(width, minimumSize.height) }

fun <T : JComponent> T.withMaximumWidth(width: Int): T = apply { maximumSize = Dimension(width, maximumSize.height) }

fun <T : JComponent> T.withMinimumHeight(height: Int): T = apply { putClientProperty(MINIMUM_HEIGHT, height) }

/** Client properties read by the UI DSL's panel. */
const val PREFERRED_WIDTH: String = "standin.preferredWidth"
const val MINIMUM_HEIGHT: String = "standin.minimumHeight"
