// The IDE example: a short host program standing in for the IDE. It loads plugin.xml, runs the
// application listeners, opens the project folders given as arguments and reads typed commands.
package standin.ide

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.updateSettings.impl.pluginsAdvertisement.OpenAnotherToolHandler
import com.intellij.openapi.updateSettings.impl.pluginsAdvertisement.SuggestedIde
import com.intellij.openapi.util.registry.Registry
import standin.host.Host
import java.nio.file.Path
import kotlin.system.exitProcess

fun main(args: Array<String>) {
  Host.println("plug-in ${Host.pluginId} loaded, pid ${ProcessHandle.current().pid()}")
  Host.runApplicationListeners()
  val lifecycle = Host.listeners(AppLifecycleListener::class.java.name).map { it as AppLifecycleListener }
  lifecycle.forEach { it.appStarted() }
  args.forEach { ProjectManager.getInstance().openProject(Path.of(it)) }
  if (args.isEmpty()) lifecycle.forEach { it.welcomeScreenDisplayed() }
  watchProviders()
  Host.println("ready; commands: action <id>, link <url>, restart, logs, tool <product code> [path], registry <key> <value>, recent, open <n>, hide <n>, recent-action <n> <k>, cancel, update, quit")
  while (true) {
    val line = readlnOrNull() ?: break
    try {
      runCommand(line.trim())
    }
    catch (e: Exception) {
      Host.println("failed: $e")
    }
  }
  exitProcess(0)
}

private fun runCommand(line: String) {
  val words = line.split(Regex("\\s+"), limit = 3)
  when (words[0]) {
    "" -> {}
    "action" -> performAction(words[1])
    "link" -> openLink(words[1])
    "restart" -> restartClient()
    "logs" -> printClientLogFiles()
    "registry" -> {
      Registry.get(words[1]).setValue(words[2])
      Host.println("registry ${words[1]} = ${words[2]}")
    }
    "tool" -> openAnotherTool(words[1], words.getOrNull(2))
    "recent", "open", "hide", "recent-action", "cancel", "update" -> runRecentProjectsOrUpdateCommand(words)
    "quit" -> exitProcess(0)
    else -> Host.println("unknown command: ${words[0]}")
  }
}

/**
 * Updates the registered action or group and performs it when it is enabled. A group lists its
 * children first, and an action the inline actions it offers; a group is performed only when it
 * says so.
 */
fun performAction(id: String) {
  val registration = Host.registrations.firstOrNull { (it.name == "action" || it.name == "group") && it["id"] == id } ?: error("No action $id")
  val action = Host.instantiate(Class.forName(registration["class"] ?: DefaultActionGroup::class.java.name)) as AnAction
  if (action is DefaultActionGroup) {
    // Only action elements nested in the group join it, so its separators and references are left
    // out, and an action's add-to-group is not followed as the IDE follows it.
    Host.registrations("action").filter { it["group"] == id }.forEach { action.add(Host.instantiate(Class.forName(it["class"]!!)) as AnAction) }
  }
  val event = AnActionEvent(ProjectManager.getInstance().openProjects.firstOrNull(), null)
  action.update(event)
  if (!event.presentation.isEnabledAndVisible) {
    Host.println("action $id is disabled")
    return
  }
  if (action is ActionGroup) {
    Host.println("group $id offers: ${describe(action.getChildren(event).toList())}")
    if (!event.presentation.isPerformGroup) return
  }
  event.presentation.getClientProperty(ActionUtil.INLINE_ACTIONS)?.let { Host.println("action $id offers: ${describe(it)}") }
  Host.println("performing action $id")
  action.actionPerformed(event)
}

/** Opens another IDE through the first "open another tool" handler that takes it, as the plug-in advertiser does. */
fun openAnotherTool(productCode: String, path: String?) {
  val project = ProjectManager.getInstance().openProjects.firstOrNull()
  val ide = SuggestedIde(productCode, productCode)
  val handler = Host.extensions("com.intellij.openAnotherToolHandler").map { it as OpenAnotherToolHandler }
    .firstOrNull { it.isApplicable(project, ide, null) }
  if (handler == null) {
    Host.println("no handler can open $productCode")
    return
  }
  Host.println("opening $productCode through ${handler.javaClass.simpleName}")
  handler.openTool(project, ide, null, path?.let { Path.of(it) })
}

/** The visible actions' texts, a toggle with its state. */
private fun describe(actions: List<AnAction>): String = actions.mapNotNull { action ->
  val event = AnActionEvent(ProjectManager.getInstance().openProjects.firstOrNull(), null)
  action.update(event)
  val text = event.presentation.text ?: action.templatePresentation.text
  when {
    !event.presentation.isVisible -> null
    action is Separator -> text ?: "-"
    action is ToggleAction -> "$text [${if (action.isSelected(event)) "on" else "off"}]"
    else -> text
  }
}.joinToString(" | ")
