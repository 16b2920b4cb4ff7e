/*
 * Keeps the recent-projects list received over a station connection and turns user clicks into
 * commands sent back over it. The init block starts the progress manager, then connects with
 * retries, giving the connection handler this service. Incoming records are turned into
 * IdeRecentProject values by convertProject, with lazily decoded icons and AnAction lists.
 * recentProjects is a live view of _recentProjects minus any ids in assumeRemovedProjectIds. Each
 * public command method logs a usage event, then sendCommand launches a coroutine in the service
 * scope with a Connection block and an error handler.
 */
package com.intellij.station.backend.split.recents

import com.intellij.ide.RecentProjectIconHelper
import com.intellij.ide.unscaledProjectIconSize
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.util.text.StringUtil
import com.intellij.station.comms.common.recents.RecentProjectsMetaInfo
import com.intellij.station.comms.common.recents.RecentProjectsResponse
import com.intellij.station.comms.common.utils.Image
import com.intellij.station.comms.common.utils.ImageType
import com.intellij.station.core.impl.connectWithRetries
import com.intellij.station.core.services.IdeStationServicesClient
import com.intellij.util.text.nullize
import javax.swing.Icon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

@Service(Service.Level.APP)
internal class StationRecentProjectsService(private val scope: CoroutineScope) {
  /**
   * Ids in this set are filtered out of recentProjects without touching _recentProjects, so hiding
   * is undone just by changing the set.
   */
  internal val assumeRemovedProjectIds = MutableStateFlow(emptySet<String>())
  /**
   * Holds the full converted list; openProject reads it directly, so a project hidden as removed
   * can still be found here.
   */
  internal val _recentProjects = MutableStateFlow(emptyList<IdeRecentProject>())
  // Projects that are assumed to be removed are hidden until the next update arrives
  val recentProjects: StateFlow<List<IdeRecentProject>> = combineStates(_recentProjects, assumeRemovedProjectIds) { projects, assumeRemoved ->
    projects.filter { project -> project.record.id !in assumeRemoved }
  }

  /**
   * The current Connection, or null when none is published; the connection publisher clears it
   * only if it still holds the same instance.
   */
  internal val connectionFlow = MutableStateFlow<Connection?>(null)

  /**
   * Has no replay, so a response emitted while nobody collects is not seen by later collectors.
   */
  internal val _openProjectStatuses = MutableSharedFlow<OpenProjectResponse>()
  val openProjectResponses: SharedFlow<OpenProjectResponse> = _openProjectStatuses

  init {
    scope.launch {
      // The progress manager starts with the service, so it hears every "in progress" message.
      serviceAsync<StationRecentProjectProgressManager>()
      IdeStationServicesClient.getInstance().connectWithRetries("RecentProjects", RecentProjectsMetaInfo, StationRecentProjectsServiceConnectionHandler(this@StationRecentProjectsService))
    }
  }

  /**
   * SSH projects get no provider icon; other provider icons are decoded at 16 pixels on first use;
   * actions get word capitalization because sentenceCapitalization is false.
   */
  internal fun convertProject(record: RecentProjectsResponse.RecentProject) = IdeRecentProject(
    record,
    record.icon?.let { it.lazyFromModel(unscaledProjectIconSize()) },
    if (record.providerName == "SSH") null else record.providerIcon?.let {
      lazy { fromModel(it, 16) }
    },
    convertActions(record.id, record.additionalActions, sentenceCapitalization = false),
  )

  internal fun convertActions(projectId: String, actions: List<RecentProjectsResponse.Action>, sentenceCapitalization: Boolean): List<AnAction> = buildList<AnAction> {
    for (action in actions) {
      val actionText = action.text
      // With sentenceCapitalization false the text goes through StringUtil.capitalizeWords; with
      // true it is kept as sent.
      val capitalizedText = if (sentenceCapitalization) actionText else StringUtil.capitalizeWords(actionText, true)

      if (action.actionId == "separator") {
        // nullize turns empty text into null, giving a separator without a label.
        add(Separator.create(capitalizedText.nullize()))
        continue
      }

      val icon = action.icon?.let { it.lazyFromModel(16) }

      // The icon is passed as a lambda, so decoding happens only when the action asks for it.
      add(InvokeRecentProjectAction(projectId, action, capitalizedText) { icon?.value })
    }
  }

  fun openProject(id: String) {
    // Looked up in the unfiltered list; an unknown id gives a null status, and both flags below
    // become false.
    val recordHostStatus = _recentProjects.value.find { it.record.id == id }?.record?.hostStatus
    StationRecentProjectsUsagesCollector.onOpenProjectClick(recordHostStatus?.statusText != null, recordHostStatus?.progressText != null)
    sendCommand(StationRecentProjectsServiceOpenProjectClosure(id), StationRecentProjectsServiceOpenProjectErrorHandler(id, this))
  }

  fun cancelProjectOpening(id: String) {
    StationRecentProjectsUsagesCollector.onCancelProjectOpeningClick()
    sendCommand(StationRecentProjectsServiceCancelProjectOpeningClosure(id), StationRecentProjectsServiceCancelProjectOpeningErrorHandler(id, this))
  }

  fun removeFromRecent(id: String) {
    StationRecentProjectsUsagesCollector.onRemoveProjectFromRecentClick()
    sendCommand(StationRecentProjectsServiceRemoveFromRecentClosure(id), StationRecentProjectsServiceRemoveFromRecentErrorHandler(id))
  }

  fun invokeProjectAction(id: String, actionId: String, actionText: String) {
    StationRecentProjectsUsagesCollector.onAdditionalProjectActionClick(actionId)
    val command = InvokeActionCommand(id, actionId)
    sendCommand(StationRecentProjectsServiceInvokeProjectActionClosure(command), StationRecentProjectsServiceInvokeProjectActionErrorHandler(actionText, command))
  }

  /**
   * Fire-and-forget: the caller returns at once and the work runs in its own coroutine in the
   * service scope.
   */
  private fun sendCommand(handler: suspend Connection.() -> Unit, errorHandler: suspend () -> Unit) {
    scope.launch(block = StationRecentProjectsServiceSendCommandClosure(errorHandler, this, handler))
  }

  /**
   * One unlimited channel per command kind, so sending a command never suspends on a full buffer.
   */
  internal class Connection {
    val openProjectChannel = Channel<String>(Channel.UNLIMITED)
    val cancelProjectOpeningChannel = Channel<String>(Channel.UNLIMITED)
    val removeRecentProjectChannel = Channel<String>(Channel.UNLIMITED)
    val invokeActionChannel = Channel<InvokeActionCommand>(Channel.UNLIMITED)
  }
}

/**
 * Combines two [StateFlow] into a single one in a reactive manner like [combine] does.
 * The difference is that this combined flow provides direct access to the last value via [StateFlow.value] property -
 * so right after attaching to it via [StateFlow.collect] it will immediately emit a value,
 * then it'll start listening to updates in the original [flow1] and [flow2] and proceeding collecting them into the [FlowCollector].
 */
private fun <T, V, R: Any> combineStates(flow1: StateFlow<T>, flow2: StateFlow<V>, transform: (T, V)-> R): StateFlow<R> {
  // value is recomputed by transform on every read rather than cached.
  return object : StateFlow<R> {
    override val replayCache: List<R>
      get() = listOf(value)

    override val value: R
      get() = transform(flow1.value, flow2.value)

    /**
     * combine waits until both flows have emitted, and a StateFlow always holds a value, so a
     * collector gets the current result at once; StateFlows never complete, and awaitCancellation
     * gives the Nothing return type.
     */
    override suspend fun collect(collector: FlowCollector<R>): Nothing {
      combine(flow1, flow2) { a, b -> transform(a, b) }.collect(collector)
      awaitCancellation()
    }
  }
}

/**
 * Both variants give a ModelIcon of dark and light; only one variant is used for both slots;
 * neither gives null, so the project shows no icon.
 */
private fun RecentProjectsResponse.ProjectIcon.lazyFromModel(iconSize: Int): Lazy<Icon>? {
  // Copied into locals so the null checks below allow smart casts.
  val dark = dark
  val light = light
  if (dark != null && light != null) {
    return lazy { ModelIcon(fromModel(dark, iconSize), fromModel(light, iconSize)) }
  }
  (dark ?: light)?.let { icon ->
    return lazy { fromModel(icon, iconSize).let { ModelIcon(it, it) } }
  }
  return null
}

private fun fromModel(image: Image, iconSize: Int): Icon {
  // Only ImageType.SVG is passed as SVG; every other type goes to the helper with the flag false.
  return RecentProjectIconHelper.createIcon(image.data, image.type == ImageType.SVG, iconSize)
}
