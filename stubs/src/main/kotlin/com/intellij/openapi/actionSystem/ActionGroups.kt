// Stand-in for the IDE host's action groups, toggles, separators, places and data context.
package com.intellij.openapi.actionSystem

object ActionPlaces {
  const val WELCOME_SCREEN: String = "WelcomeScreen"
  const val MAIN_MENU: String = "MainMenu"
}

/** Data of the place an action runs in, by data key name. */
fun interface DataContext {
  fun getData(dataId: String): Any?

  companion object {
    @JvmField val EMPTY_CONTEXT: DataContext = DataContext { null }
  }
}

class DataKey<T> private constructor(val name: String) {
  companion object {
    @JvmStatic fun <T> create(name: String): DataKey<T> = DataKey(name)
  }
}

abstract class ActionGroup : AnAction() {
  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

  /** A group does nothing when performed unless it says otherwise. */
  override fun actionPerformed(e: AnActionEvent) {}
}

/** A group of the actions added to it; the host adds those of its plugin.xml entry. */
open class DefaultActionGroup : ActionGroup() {
  private val children = ArrayList<AnAction>()

  fun add(action: AnAction) {
    // A repeated action is added again here; IntelliJ's group reports an error and keeps one.
    children.add(action)
  }

  override fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()
}

class Separator private constructor(text: String?) : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) {}

  companion object {
    private val instance = Separator(null)

    @JvmStatic fun getInstance(): Separator = instance
    @JvmStatic fun create(text: String?): Separator = if (text == null) instance else Separator(text)
  }
}

/** An action with an on/off state; performing it flips the state. */
abstract class ToggleAction(text: String?) : AnAction(text) {
  abstract fun isSelected(e: AnActionEvent): Boolean
  abstract fun setSelected(e: AnActionEvent, state: Boolean)

  override fun actionPerformed(e: AnActionEvent) {
    setSelected(e, !isSelected(e))
  }
}
