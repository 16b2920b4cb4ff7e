// Stand-in for the IDE host's actions: an action is updated and performed with a plain event.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import java.awt.event.InputEvent
import java.util.function.Supplier
import javax.swing.Icon

enum class ActionUpdateThread { BGT, EDT }

class AnActionEvent(val project: Project?, val inputEvent: InputEvent?, val place: String = "") {
  val presentation: Presentation = Presentation()

  /** The stand-in's events carry no data context. */
  fun <T> getData(key: DataKey<T>): T? = null
}

class DataKey<T> private constructor(val name: String) {
  companion object {
    @JvmStatic fun <T> create(name: String): DataKey<T> = DataKey(name)
  }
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

class Separator private constructor(text: String?) : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) {}

  companion object {
    @JvmStatic fun create(text: String?): Separator = Separator(text)
  }
}
