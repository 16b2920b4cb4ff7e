// Stand-in for the IDE host's UI DSL in plain Swing: a panel stacks its rows, a row lays its cells
// out left to right in a grid bag, and a cell's comment goes below it; a placeholder holds a
// component that can be swapped.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.PREFERRED_WIDTH
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.ui.layout.ComponentPredicate
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.JEditorPane
import javax.swing.text.View
import java.awt.Color
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionEvent
import javax.swing.Box
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

sealed interface Align {
  companion object {
    val FILL: Align = AlignFill
  }
}

private object AlignFill : Align

sealed class AlignY : Align {
  object TOP : AlignY()
  object CENTER : AlignY()
  object BOTTOM : AlignY()
}

enum class RightGap(val pixels: Int) { SMALL(6) }

fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel(GridBagLayout()).also { Panel(it, null).init() }

class Panel internal constructor(private val container: JPanel, private val cell: Cell<JPanel>?) {
  private var rows = 0

  fun row(init: Row.() -> Unit): Row {
    val row = Row()
    container.add(row.component, GridBagConstraints().apply {
      gridy = rows++
      weightx = 1.0
      fill = GridBagConstraints.HORIZONTAL
      anchor = GridBagConstraints.NORTHWEST
      insets = Insets(if (gridy == 0) 0 else 6, 0, 0, 0)
    })
    row.init()
    return row
  }

  fun align(align: Align): Panel = also { cell?.align(align) }

  fun resizableColumn(): Panel = also { cell?.resizableColumn() }
}

class Row internal constructor() {
  internal val component = JPanel(GridBagLayout()).apply { isOpaque = false }
  private var columns = 0

  init {
    // takes the width the cells leave, so that they stay on the left
    component.add(Box.createHorizontalGlue(), GridBagConstraints().apply { gridx = 1000; weightx = 1.0 })
  }

  fun <T : JComponent> cell(component: T): Cell<T> = Cell(this, component, columns++)

  fun icon(icon: Icon): Cell<JLabel> = cell(JLabel(icon))

  fun label(text: String): Cell<JLabel> = cell(JLabel(text))

  /** HTML text, wrapped at about maxLineLength characters, or less where a panel of fixed width leaves less. */
  fun text(text: String, maxLineLength: Int = 50): Cell<JEditorPane> = cell(TextPane(text, maxLineLength))

  fun placeholder(): Placeholder = Placeholder().also { cell(it.holder) }

  fun button(text: String, actionListener: (event: ActionEvent) -> Unit): Cell<JButton> =
    cell(JButton(text).apply { addActionListener(actionListener) })

  fun panel(init: Panel.() -> Unit): Panel {
    val container = JPanel(GridBagLayout()).apply { isOpaque = false }
    return Panel(container, cell(container)).apply(init)
  }

  fun visibleIf(predicate: ComponentPredicate): Row = also {
    component.isVisible = predicate()
    predicate.addListener { component.isVisible = it }
  }

  internal fun add(component: JComponent, constraints: GridBagConstraints) {
    this.component.add(component, constraints)
  }

  internal fun update(component: JComponent, constraints: GridBagConstraints) {
    (this.component.layout as GridBagLayout).setConstraints(component, constraints)
    this.component.revalidate()
  }
}

class Cell<T : JComponent> internal constructor(private val row: Row, val component: T, column: Int) {
  private val constraints = GridBagConstraints().apply {
    gridx = column
    gridy = 0
    anchor = GridBagConstraints.WEST
    insets = Insets(0, 0, 0, 12)
  }

  init {
    row.add(component, constraints)
  }

  fun align(align: Align): Cell<T> = update {
    when (align) {
      AlignY.TOP -> anchor = GridBagConstraints.NORTHWEST
      AlignY.CENTER -> anchor = GridBagConstraints.WEST
      AlignY.BOTTOM -> anchor = GridBagConstraints.SOUTHWEST
      AlignFill -> fill = GridBagConstraints.BOTH
    }
  }

  fun gap(rightGap: RightGap): Cell<T> = update { insets = Insets(0, 0, 0, rightGap.pixels) }

  fun resizableColumn(): Cell<T> = update { weightx = 1.0 }

  /**
   * The gaps are used as pixels without any scaling here, unlike the host's UI DSL, which scales
   * UnscaledGaps for the screen.
   */
  fun customize(gaps: UnscaledGaps): Cell<T> = update { insets = Insets(gaps.top, gaps.left, gaps.bottom, gaps.right) }

  fun applyToComponent(task: T.() -> Unit): Cell<T> = also { component.task() }

  fun comment(comment: String, maxLineLength: Int): Cell<T> = also {
    val label = JLabel()
    label.font = label.font.deriveFont(label.font.size2D - 1f)
    label.foreground = Color.GRAY
    label.text = wrapped(comment, maxLineLength)
    row.add(label, GridBagConstraints().apply {
      gridx = constraints.gridx
      gridy = 1
      anchor = GridBagConstraints.NORTHWEST
      insets = Insets(4, 0, 0, 0)
    })
  }

  private fun update(change: GridBagConstraints.() -> Unit): Cell<T> = also {
    constraints.change()
    row.update(component, constraints)
  }
}

class Placeholder internal constructor() {
  internal val holder = JPanel(BorderLayout()).apply { isOpaque = false }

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

  private var measuring = false

  override fun getPreferredSize(): Dimension {
    val size = super.getPreferredSize()
    var limit = getFontMetrics(font).charWidth('0') * maxLineLength
    // in a panel of fixed width, as much narrower as the panel would be wider than that width
    val fixed = generateSequence(parent) { it.parent }.filterIsInstance<JComponent>().firstOrNull { it.getClientProperty(PREFERRED_WIDTH) != null }
    if (fixed != null && !measuring) {
      measuring = true
      limit = minOf(limit, size.width) - maxOf(0, fixed.layout.preferredLayoutSize(fixed).width - fixed.getClientProperty(PREFERRED_WIDTH) as Int)
      measuring = false
    }
    if (size.width <= limit) return size
    val view = getUI().getRootView(this)
    view.setSize(limit.toFloat(), 0f)
    return Dimension(limit + insets.left + insets.right, view.getPreferredSpan(View.Y_AXIS).toInt() + insets.top + insets.bottom)
  }
}

/** HTML text broken between words into lines of at most the given number of characters. */
internal fun wrapped(text: String, maxLineLength: Int): String {
  val lines = mutableListOf<String>()
  for (word in text.split(' ')) {
    if (lines.isNotEmpty() && lines.last().length + 1 + word.length <= maxLineLength) lines[lines.size - 1] += " $word" else lines += word
  }
  return lines.joinToString("<br>", "<html>", "</html>")
}
