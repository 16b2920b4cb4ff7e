// The IDE example's recent-projects list and update widget: they show what the registered
// recent-projects and update providers give.
package standin.ide

import com.intellij.ide.ExternalUpdateProvider
import com.intellij.ide.ExternalUpdateState
import com.intellij.ide.RecentProject
import com.intellij.ide.RecentProjectProvider
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.project.ProjectManager
import com.intellij.platform.ide.progress.runningProgresses
import kotlinx.coroutines.launch
import standin.host.Host

/**
 * These recent-projects entries come only from the registered providers; this list adds none of
 * the IDE's own recent projects, which the IDE's welcome screen shows alongside them.
 */
private val recentProviders: List<RecentProjectProvider>
  get() = Host.extensions("com.intellij.recentProjectsProvider").map { it as RecentProjectProvider }

private val updateProviders: List<ExternalUpdateProvider>
  get() = Host.extensions("com.intellij.updatesInfoProvider").map { it as ExternalUpdateProvider }

/** The list as `recent` last showed it; `open`, `hide` and `recent-action` pick from it, 1-based. */
private var listed: List<RecentProject> = emptyList()

/** Tells when a provider's recent projects change, and shows the update widget whenever its state changes. */
fun watchProviders() {
  recentProviders.forEach { provider ->
    Host.scope.launch { provider.recentProjectsChanged.collect { Host.println("recent projects changed") } }
  }
  updateProviders.forEach { provider ->
    Host.scope.launch { provider.getUpdatesStateFlow().collect { Host.println("update widget: ${describe(it)}") } }
  }
}

/** Runs `recent`, `open <n>`, `hide <n>`, `recent-action <n> <k>`, `cancel` and `update`. */
fun runRecentProjectsOrUpdateCommand(words: List<String>) {
  when (words[0]) {
    "recent" -> {
      listed = recentProviders.flatMap { it.getRecentProjects() }
      if (listed.isEmpty()) Host.println("no recent projects")
      listed.forEachIndexed { i, project ->
        val status = project.status
        val statusText = listOfNotNull(if (status.isOpened) "opened" else null, status.statusText, status.progressText)
        val actions = project.additionalActions.map { if (it is Separator) "|" else it.templatePresentation.text }
        Host.println("${i + 1}. ${project.displayName} ${project.projectPath ?: "-"}, status: ${statusText.joinToString(", ").ifEmpty { "-" }}, " +
                     "actions: ${actions.joinToString(", ").ifEmpty { "-" }}")
      }
    }
    "open" -> {
      val project = listed[words[1].toInt() - 1]
      if (!project.canOpenProject()) Host.println("${project.displayName} cannot be opened")
      else project.openProject(AnActionEvent(ProjectManager.getInstance().openProjects.firstOrNull(), null))
    }
    "hide" -> listed[words[1].toInt() - 1].removeFromRecent()
    "recent-action" -> {
      val actions = listed[words[1].toInt() - 1].additionalActions.filter { it !is Separator }
      perform(actions[words[2].toInt() - 1])
    }
    "cancel" -> runningProgresses.forEach { (job, title) ->
      Host.println("cancelling progress: $title")
      job.cancel()
    }
    "update" -> {
      // Only the first registered update provider is asked, so any state that later providers give
      // never reaches this command.
      val state = updateProviders.firstOrNull()?.getUpdatesState()
      val info = when (state) {
        is ExternalUpdateState.Available -> state.info
        is ExternalUpdateState.Downloading -> state.info
        is ExternalUpdateState.ReadyToInstall -> state.info
        else -> null
      }
      if (info == null) Host.println("no update to run") else perform(info.action)
    }
  }
}

private fun perform(action: AnAction) {
  val event = AnActionEvent(ProjectManager.getInstance().openProjects.firstOrNull(), null)
  action.update(event)
  if (!event.presentation.isEnabledAndVisible) {
    Host.println("action ${action.templatePresentation.text} is disabled")
    return
  }
  Host.println("performing action ${action.templatePresentation.text}")
  action.actionPerformed(event)
}

private fun describe(state: ExternalUpdateState): String {
  val info = when (state) {
    ExternalUpdateState.NoUpdates -> return "no updates"
    is ExternalUpdateState.Available -> state.info
    is ExternalUpdateState.Downloading -> state.info
    is ExternalUpdateState.ReadyToInstall -> state.info
  }
  val event = AnActionEvent(null, null)
  info.action.update(event)
  val shown = if (!event.presentation.isVisible) "hidden" else if (event.presentation.isEnabled) "enabled" else "disabled"
  return "${state.javaClass.simpleName}, action ${info.action.templatePresentation.text} ($shown)"
}
