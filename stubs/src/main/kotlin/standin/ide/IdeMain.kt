// The IDE example: a short host program standing in for the IDE. It loads plugin.xml, runs the
// application listeners, opens the project folders given as arguments and reads typed commands.
package standin.ide

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.ProjectManager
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
  Host.println("ready; commands: action <id>, registry <key> <value>, recent, open <n>, hide <n>, recent-action <n> <k>, cancel, update, quit")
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
    "registry" -> {
      Registry.get(words[1]).setValue(words[2])
      Host.println("registry ${words[1]} = ${words[2]}")
    }
    "recent", "open", "hide", "recent-action", "cancel", "update" -> runRecentProjectsOrUpdateCommand(words)
    "quit" -> exitProcess(0)
    else -> Host.println("unknown command: ${words[0]}")
  }
}

/** Updates the registered action and performs it when it is enabled. */
fun performAction(id: String) {
  val registration = Host.registrations("action").firstOrNull { it["id"] == id } ?: error("No action $id")
  val action = Host.instantiate(Class.forName(registration["class"]!!)) as AnAction
  val event = AnActionEvent(ProjectManager.getInstance().openProjects.firstOrNull(), null)
  action.update(event)
  if (!event.presentation.isEnabledAndVisible) {
    Host.println("action $id is disabled")
    return
  }
  Host.println("performing action $id")
  action.actionPerformed(event)
}
