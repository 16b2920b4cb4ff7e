package com.intellij.station.frontend.split

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.components.service
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.ui.DialogWrapperDialog
import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.WindowManager
import com.intellij.openapi.wm.ex.WindowManagerListener
import com.intellij.platform.util.coroutines.childScope
import com.intellij.util.application
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.containers.addIfNotNull
import com.intellij.util.ui.StartupUiUtil
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.lux.swing.LuxFrontendFrame

import java.awt.AWTEvent
import java.awt.Window

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

/**
 * Collects the connection status and the status reported by the station,
 * and can create a connect dialog that shows them.
 */
internal class ToolboxProgressHandler(
  private val handlerLifetime: LifetimeDefinition,
  private val toolboxLink: ToolboxLink,
) {
  /**
   * Raw connection status to a station.
   */
  val stationConnectionStatus: MutableStateFlow<StationConnectionStatus> = MutableStateFlow(StationConnectionStatus.Connecting)
  /**
   * Status reported directly from the station side.
   */
  val statusReportedByStation: MutableStateFlow<StatusFromStation?> = MutableStateFlow(null)

  /**
   * A flag that indicates that a project frame or a visible frontend frame dialog is open.
   *
   * It's updated internally.
   */
  val hasActiveFrame: MutableStateFlow<Boolean> = MutableStateFlow(false)

  /**
   * A supervisor scope keeps one failing collector or dialog from cancelling the others;
   * everything here ends with handlerLifetime.
   */
  private val progressScope = handlerLifetime.coroutineScope.childScope("ToolboxProgressHandler", supervisor = true)

  /**
   * Combination of [stationConnectionStatus] and [statusReportedByStation] that is shown in the connect dialog.
   */
  val statusInDialog: MutableStateFlow<ProgressDialogStatus> = MutableStateFlow(
    createProgressDialogStatus(stationConnectionStatus.value, null)
  )

  internal var activeConnectDialog: ToolboxConnectDialog? = null

  init {
    // This way we dump the whole state of the dialog into a single flow, and then use that as our only source.
    progressScope.launch {
      combine(stationConnectionStatus, statusReportedByStation) { stationStatus, statusFromStation ->
          createProgressDialogStatus(stationStatus, statusFromStation)
        }.collect { status ->
          statusInDialog.emit(status)
        }
    }

    progressScope.launch {
      // A null result clears the editor notification; it is emitted whenever either status
      // changes.
      combine(stationConnectionStatus, statusReportedByStation) { stationStatus, statusFromStation ->
        createInEditorStatus(stationStatus, statusFromStation)
      }.collect { status ->
        service<ToolboxProblemEditorNotificationService>().statusInEditor.emit(status)
      }
    }

    application.messageBus.connect(progressScope).subscribe(WindowManagerListener.TOPIC, object : WindowManagerListener {
      override fun onFramesChanged() {
        hasActiveFrame.tryEmit(hasActiveFrameWindow())
      }
    })
    // Window open, close and state changes do not always reach onFramesChanged, so the AWT
    // listener re-checks on any window event; it is removed when the handler lifetime ends.
    StartupUiUtil.addAwtListener(AWTEvent.WINDOW_EVENT_MASK or AWTEvent.WINDOW_STATE_EVENT_MASK, handlerLifetime.createNestedDisposable()) { event ->
      val source = event.source
      if (source is Window) {
        hasActiveFrame.tryEmit(hasActiveFrameWindow())
      }
    }
    // Sets the initial value, since neither listener fires until a window event or frame change
    // happens.
    hasActiveFrame.tryEmit(hasActiveFrameWindow())
  }

  private fun hasActiveFrameWindow(): Boolean {
    val projectFrames: Array<IdeFrame> = WindowManager.getInstance().allProjectFrames
    if (projectFrames.isNotEmpty()) {
      return true
    }
    // Without a project frame, only a visible dialog wrapping a LuxFrontendFrame counts; hidden or
    // other dialogs do not.
    return Window.getWindows().any { it is DialogWrapperDialog && it.dialogWrapper is LuxFrontendFrame && it.isVisible }
  }

  internal fun createProgressDialogStatus(
    rawStationConnectionStatus: StationConnectionStatus,
    statusReportedByStation: StatusFromStation?,
  ): ProgressDialogStatus {
    val messages = mutableListOf<String>()
    // A Connected status has nothing to report, so its message is left out; only non-connected
    // states and the station's own message are joined.
    messages.addIfNotNull(rawStationConnectionStatus.takeIf { it !is StationConnectionStatus.Connected }?.message)
    messages.addIfNotNull(statusReportedByStation?.message)
    // With both messages absent, a fixed waiting text is shown instead of an empty dialog.
    val message = if (messages.isEmpty()) {
      PlatformFrontendSplitBundle.message("message.waiting.for.host.unattended")
    } else {
      messages.joinToString("<br/>")
    }
    // The dialog shows the most severe of both statuses: FatalError beats Error, and anything
    // else, including a null station status, becomes Progress.
    val statusType = listOfNotNull(rawStationConnectionStatus.type, statusReportedByStation?.type).let { statusTypes ->
      when {
        statusTypes.any { it == StatusType.FatalError } -> StatusType.FatalError
        statusTypes.any { it == StatusType.Error } -> StatusType.Error
        else -> StatusType.Progress
      }
    }
    val fixes = statusReportedByStation?.fixes ?: emptyList()
    return ProgressDialogStatus(
      message,
      statusType,
      fixes,
      IntelliJPlatformProduct.fromProductCode(toolboxLink.productCode)
    )
  }

  internal fun createInEditorStatus(
    rawStationConnectionStatus: StationConnectionStatus,
    statusReportedByStation: StatusFromStation?,
  ): InEditorStatus? {
    // A non-connected state always wins over a station report, so the editor shows connection
    // trouble first.
    return if (rawStationConnectionStatus !is StationConnectionStatus.Connected) {
      // show current connection status if we are not connected
      InEditorStatus(rawStationConnectionStatus.message, rawStationConnectionStatus.type, emptyList())
    } else if (statusReportedByStation != null) {
      // otherwise, if !null show the latest reported status
      InEditorStatus(StationFrontendSplitBundle.message("station.problem.editor.notification.prefix", statusReportedByStation.message),
                     statusReportedByStation.type, statusReportedByStation.fixes)
    } else {
      // otherwise, empty
      null
    }
  }

  fun closeClient() {
    logger.info("Closing client")
    // Terminating the lifetime cancels progressScope, the dialog scope and the AWT listener
    // together.
    handlerLifetime.terminate()
  }

  suspend fun trackConnectionProgress() {
    withContext(uiContext()) {
      // collectLatest cancels the previous reaction whenever hasActiveFrame changes, so only the
      // latest frame state is acted on.
      hasActiveFrame.collectLatest(ToolboxProgressHandlerConnectDialogSwitcher(this@ToolboxProgressHandler))
    }
  }

  /**
   * Returns the active connect dialog while its scope is still active, otherwise creates a new one.
   */
  @RequiresEdt
  fun getOrCreateConnectDialog(): ToolboxConnectDialog {
    val connectDialog = activeConnectDialog
    // A dialog whose scope was cancelled is not reused; a new one replaces it in
    // activeConnectDialog.
    if (connectDialog != null && connectDialog.dialogScope.isActive) {
      return connectDialog
    }
    val newConnectDialog = createConnectDialog()
    activeConnectDialog = newConnectDialog
    return newConnectDialog
  }

  private fun createConnectDialog(): ToolboxConnectDialog {
    // this is a child of progressScope, so it is cancelled together with the handler
    val dialogScope = progressScope.childScope("ToolboxConnectDialog", context = uiContext())
    return ToolboxConnectDialog(dialogScope, statusInDialog, ToolboxProgressHandlerCreateConnectDialogClosure(this))
  }

  private fun uiContext(): CoroutineContext {
    // ModalityState.any lets the dialog and progress tracking run on the EDT even while a modal
    // dialog is showing.
    return Dispatchers.EDT + ModalityState.any().asContextElement()
  }
}
