// Stand-in for the IDE host's UI DSL: a panel is a column of rows, a row lays its cells out left to
// right, in plain Swing box layouts.
package com.intellij.ui.dsl.builder

import com.intellij.ui.components.MINIMUM_HEIGHT
import com.intellij.ui.components.PREFERRED_WIDTH
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.border.EmptyBorder
import javax.swing.text.View

enum class AlignY(internal val alignment: Float) { TOP(0f), CENTER(0.5f), BOTTOM(1f) }

/** The component a panel builds; it takes the width set with withPreferredWidth. */
class DialogPanel : JPanel() {
  override fun getPreferredSize(): Dimension {
    val size = super.getPreferredSize()
    (getClientProperty(PREFERRED_WIDTH) as? Int)?.let { size.width = it }
    (getClientProperty(MINIMUM_HEIGHT) as? Int)?.let { size.height = maxOf(size.height, it) }
    return size
  }
}

fun panel(init: Panel.() -> Unit): DialogPanel {
  val component = DialogPanel()
  Panel(component).init()
  return component
}

class Panel internal constructor(internal val component: JPanel) {
  init {
    component.layout = BoxLayout(component, BoxLayout.Y_AXIS)
  }

  fun row(init: Row.() -> Unit): Row {
    val row = Row()
    row.init()
    row.component.alignmentX = 0f
    component.add(row.component)
    return row
  }

  fun align(align: AlignY): Panel {
    component.alignmentY = align.alignment
    return this
  }
}

class Row internal constructor() {
  internal val component = JPanel().apply { layout = BoxLayout(this, BoxLayout.X_AXIS) }

  fun <T : JComponent> cell(component: T): Cell<T> {
    this.component.add(component)
    return Cell(component)
  }

  fun icon(icon: Icon): Cell<JLabel> = cell(JLabel(icon))

  /** HTML text, wrapped at about maxLineLength characters. */
  fun text(text: String, maxLineLength: Int = 50): Cell<JEditorPane> = cell(TextPane(text, maxLineLength))

  fun placeholder(): Placeholder {
    val placeholder = Placeholder()
    cell(placeholder.holder)
    return placeholder
  }

  fun panel(init: Panel.() -> Unit): Panel {
    val panel = Panel(JPanel())
    panel.init()
    cell(panel.component)
    return panel
  }
}

class Cell<T : JComponent> internal constructor(val component: T) {
  fun align(align: AlignY): Cell<T> {
    component.alignmentY = align.alignment
    return this
  }

  fun customize(gaps: UnscaledGaps): Cell<T> {
    component.border = BorderFactory.createCompoundBorder(EmptyBorder(gaps.top, gaps.left, gaps.bottom, gaps.right), component.border)
    return this
  }
}

class Placeholder internal constructor() {
  internal val holder = JPanel(BorderLayout())

  var component: JComponent? = null
    set(value) {
      field = value
      holder.removeAll()
      value?.let { holder.add(it, BorderLayout.CENTER) }
      holder.revalidate()
      holder.repaint()
    }
}

private class TextPane(text: String, private val maxLineLength: Int) : JEditorPane("text/html", text) {
  init {
    isEditable = false
    isFocusable = false
    isOpaque = false
  }

  override fun getPreferredSize(): Dimension {
    val size = super.getPreferredSize()
    val limit = getFontMetrics(font).charWidth('0') * maxLineLength
    if (size.width <= limit) return size
    val view = getUI().getRootView(this)
    view.setSize(limit.toFloat(), 0f)
    return Dimension(limit + insets.left + insets.right, view.getPreferredSpan(View.Y_AXIS).toInt() + insets.top + insets.bottom)
  }

  override fun getMaximumSize(): Dimension = preferredSize
}
