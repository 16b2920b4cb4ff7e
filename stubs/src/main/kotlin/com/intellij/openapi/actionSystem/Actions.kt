// Stand-in for the IDE host's actions: an action is updated and performed with a plain event.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import java.awt.event.InputEvent
import java.util.function.Supplier
import javax.swing.Icon

enum class ActionUpdateThread { BGT, EDT }

class AnActionEvent(val project: Project?, val inputEvent: InputEvent?, val place: String = "",
                    val dataContext: DataContext = DataContext.EMPTY_CONTEXT) {
  /**
   * Starts empty, not as a copy of the action's template presentation, which IntelliJ's events
   * usually carry.
   */
  val presentation: Presentation = Presentation()

  @Suppress("UNCHECKED_CAST")
  fun <T> getData(key: DataKey<T>): T? = dataContext.getData(key.name) as T?
}

abstract class AnAction(text: String? = null) {
  val templatePresentation: Presentation = Presentation().also { it.text = text }

  constructor(text: Supplier<String>, icon: Icon?) : this(text.get()) {
    templatePresentation.icon = icon
  }

  open fun update(e: AnActionEvent) {}
  abstract fun actionPerformed(e: AnActionEvent)
  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}

