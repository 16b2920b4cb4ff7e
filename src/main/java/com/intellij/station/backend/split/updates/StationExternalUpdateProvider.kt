/*
 * Adapts the IDE updates service's state to the platform's external update widget. Each service
 * response is converted into a widget state whose icon and action match the stage: available,
 * downloading or ready to install. Both the one-off getter and the state flow go through convert.
 * The three nested actions read the service's current state in update(), so each one shows only
 * while its own stage is still current.
 */
package com.intellij.station.backend.split.updates

import com.intellij.ide.ExternalUpdateProvider
import com.intellij.ide.ExternalUpdateState
import com.intellij.ide.IdeUpdateInfo
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.station.backend.split.StationBackendSplitBundle.message
import com.intellij.station.backend.split.icons.StationBackendSplitIcons
import com.intellij.station.backend.split.icons.updatePillIcon
import com.intellij.station.comms.common.updates.IdeUpdatesResponse
import com.intellij.station.core.services.IdeUpdatesService
import com.intellij.ui.AnimatedIcon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The injected scope runs the eagerly shared flow built in getUpdatesStateFlow, and that flow's
 * collection lasts until the scope is cancelled.
 */
class StationExternalUpdateProvider(private val coroutineScope: CoroutineScope) : ExternalUpdateProvider {
  /**
   * Looked up once at construction, and shared by the nested actions through the inner-class
   * reference.
   */
  private val service: IdeUpdatesService = service<IdeUpdatesService>()

  /**
   * Converts only the current snapshot and does not subscribe to changes.
   */
  override fun getUpdatesState(): ExternalUpdateState = convert(service.updateState.value)

  /**
   * Each call creates a new StateFlow that starts collecting at once in coroutineScope. It is
   * seeded with the snapshot converted at call time, so subscribers get a value before the first
   * upstream emission.
   */
  override fun getUpdatesStateFlow(): StateFlow<ExternalUpdateState>  =
    service.updateState.map { convert(it) }.stateIn(coroutineScope, SharingStarted.Eagerly, convert(service.updateState.value))

  /**
   * UpdateFailed maps to NoUpdates, so a failed check looks the same as having nothing to install.
   * Every other state pairs an icon with an action labelled with the update's fullName.
   */
  internal fun convert(response: IdeUpdatesResponse) : ExternalUpdateState =
    when (response) {
      is IdeUpdatesResponse.NoUpdates -> ExternalUpdateState.NoUpdates
      is IdeUpdatesResponse.UpdateFailed -> ExternalUpdateState.NoUpdates
      is IdeUpdatesResponse.UpdateAvailable ->
        ExternalUpdateState.Available(IdeUpdateInfo(updatePillIcon(message("station.update.widget.update")),
                                                    RunUpdateAction(response.updateInfo.fullName)))
      is IdeUpdatesResponse.UpdateDownloading ->
        ExternalUpdateState.Downloading(IdeUpdateInfo(AnimatedIcon.Default.INSTANCE,
                                                      IsDownloadingAction(response.updateInfo.fullName)))
      is IdeUpdatesResponse.UpdateReadyToInstall ->
        ExternalUpdateState.ReadyToInstall(IdeUpdateInfo(
          updatePillIcon(message("station.update.widget.update.ready")),
          SwitchAction(response.updateInfo.fullName)))
    }

  /**
   * Starts the update through the service; RunUpdateAction calls this on click.
   */
  fun runUpdate() {
    service.runUpdate()
  }

  /**
   * The label is passed as a supplier lambda, so the localized text with the version is built when
   * the action is presented.
   */
  private inner class RunUpdateAction(private val versionName: String) : AnAction({
                                                                                    message("station.download.ide.update.action",
                                                                                            versionName)
                                                                                  },
                                                                                  StationBackendSplitIcons.IdeUpdate) {

    // update() is run on a background thread, where it only reads the service's current state
    // value.
    override fun getActionUpdateThread(): ActionUpdateThread {
      return ActionUpdateThread.BGT
    }

    override fun actionPerformed(e: AnActionEvent) {
      runUpdate()
    }

    // Hides and disables itself once the service leaves UpdateAvailable, even if the widget still
    // holds this action.
    override fun update(e: AnActionEvent) {
      e.presentation.setEnabledAndVisible(service.updateState.value is IdeUpdatesResponse.UpdateAvailable)
    }
  }

  private inner class IsDownloadingAction(private val versionName: String) : AnAction({
                                                                                        message(
                                                                                          "station.new.version.downloading.action",
                                                                                          versionName)
                                                                                      },
                                                                                      StationBackendSplitIcons.IdeUpdate) {

    override fun getActionUpdateThread(): ActionUpdateThread {
      return ActionUpdateThread.BGT
    }

    // Informational only: clicking does nothing.
    override fun actionPerformed(e: AnActionEvent) {}

    override fun update(e: AnActionEvent) {
      // Always disabled, and visible only while the service still reports a download in progress.
      e.presentation.setEnabled(false)
      e.presentation.setVisible(service.updateState.value is IdeUpdatesResponse.UpdateDownloading)
    }
  }

  private inner class SwitchAction(private val versionName: String) : AnAction({
                                                                                 message("station.switch.to.new.version.action",
                                                                                         versionName)
                                                                               },
                                                                               StationBackendSplitIcons.IdeUpdate) {

    override fun getActionUpdateThread(): ActionUpdateThread {
      return ActionUpdateThread.BGT
    }

    // Exits the application: the exit is not forced, is treated as already confirmed, and does not
    // request a restart.
    override fun actionPerformed(e: AnActionEvent) {
      ApplicationManager.getApplication().exit(false, true, false)
    }

    override fun update(e: AnActionEvent) {
      // Shown and enabled only while the service reports UpdateReadyToInstall.
      e.presentation.setEnabledAndVisible(service.updateState.value is IdeUpdatesResponse.UpdateReadyToInstall)
    }
  }
}
