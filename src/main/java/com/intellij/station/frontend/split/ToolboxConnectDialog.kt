/*
 * Shows a non-modal connection progress dialog that mirrors a status flow: each status sets the
 * message, icon, cancel-button text, title and clickable fixes. The dialog, its coroutine scope
 * and a cancellation flag are tied together. Disposing the dialog cancels the scope, and
 * cancelling the scope sets the flag and closes the dialog. asConnectionProgress hands the dialog
 * to connection code as a window that can show it but not close it, so only Cancel or scope
 * cancellation ends it.
 */
package com.intellij.station.frontend.split

import com.intellij.CommonBundle
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationBundle
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.Disposer
import com.intellij.ui.SpinningProgressIcon
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.withBorder
import com.intellij.ui.components.withMaximumWidth
import com.intellij.ui.components.withMinimumHeight
import com.intellij.ui.components.withMinimumWidth
import com.intellij.ui.components.withPreferredWidth
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.Placeholder
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.util.awaitCancellationAndInvoke
import com.intellij.util.ui.JBUI
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.comms.ConnectionProgressWindow
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

internal class ToolboxConnectDialog(
  val dialogScope: CoroutineScope,
  val statusInDialog: StateFlow<ProgressDialogStatus>,
  val terminationRequest: () -> Unit,
) : DialogWrapper(null) {

  /**
   * A single spinner instance, reused whenever the status type is Progress.
   */
  private val PROGRESS_ICON = SpinningProgressIcon()

  /**
   * Becomes true once dialogScope is cancelled. It blocks re-showing and is exposed to the
   * connection as its cancellation signal.
   */
  private val _isCancelled = MutableStateFlow(false)

  /**
   * These components are assigned in createCenterPanel, so they exist only after init() has run.
   */
  private lateinit var problemLabel: JEditorPane
  private lateinit var problemFixRow: Placeholder
  private lateinit var spinnerIcon: JLabel

  init {
    title = PlatformFrontendSplitBundle.message("jetbrains.client.tm")
    isUndecorated = false
    isResizable = false
    isModal = false

    // init() builds the center panel and assigns the lateinit components, so it must run before
    // updateDialogState.
    init()
    updateDialogState(statusInDialog.value)

    // Keeps the dialog in sync with later statuses. A StateFlow replays its current value first,
    // so the initial state is applied a second time.
    dialogScope.launch {
      statusInDialog.collectLatest { updateDialogState(it) }
    }
    // Runs whenever the scope is cancelled, including the cancellation triggered by disposal
    // below.
    dialogScope.awaitCancellationAndInvoke {
      _isCancelled.emit(true)
      closeProgress()
    }
    // Disposing the dialog cancels the scope, which stops the collector and runs the handler
    // above.
    Disposer.register(disposable) {
      dialogScope.cancel()
    }
  }

  override fun createCenterPanel(): JComponent {
    return panel {
      row {
        spinnerIcon = icon(PROGRESS_ICON)
          .align(AlignY.TOP)
          .customize(UnscaledGaps(right = 8))
          .component
        panel {
          row {
            problemLabel = text("").customize(UnscaledGaps(bottom = 16)).component
          }
          row {
            // Holds the row of fix links, which updateDialogState replaces or clears.
            problemFixRow = placeholder()
          }
        }
          .align(AlignY.TOP)
      }
    }
      .withBorder(JBUI.Borders.empty(24, 12, 8, 12))
      .withPreferredWidth(426)
      .withMinimumWidth(426)
      .withMaximumWidth(426)
      .withMinimumHeight(100)
  }

  override fun getPreferredFocusedComponent(): JComponent? {
    // Focus starts on Cancel, the only button.
    return getButton(cancelAction)
  }

  fun updateDialogState(status: ProgressDialogStatus) {
    problemLabel.text = status.message
    val icon = when (status.type) {
      StatusType.Progress -> PROGRESS_ICON
      StatusType.Error -> AllIcons.General.Warning
      StatusType.FatalError -> AllIcons.General.Error
    }
    spinnerIcon.icon = icon
    // A fatal error relabels Cancel as Exit; either way, pressing it calls terminationRequest.
    setCancelButtonText(when (status.type) {
                          StatusType.FatalError -> ApplicationBundle.message("command.exit")
                          else -> CommonBundle.getCancelButtonText()
                        })
    // Links are rebuilt on every update, so a fix that was disabled by a click becomes enabled
    // again if a new status lists it.
    if (status.fixes.isNotEmpty()) {
      problemFixRow.component = panel {
        row {
          for (fix in status.fixes) {
            val link = ActionLink(fix.actionText)
            link.isAutoHideOnDisable = false
            link.addActionListener {
              // The link is disabled before the fix is applied, so repeated clicks cannot apply it
              // twice; isAutoHideOnDisable false keeps it visible.
              link.isEnabled = false
              fix.applyFix()
            }
            cell(link).customize(UnscaledGaps(right = 24))
          }
        }
      }
    }
    else {
      problemFixRow.component = null
    }

    // Falls back to the bundle title when the status has no product or the product has no IDE
    // name.
    title = status.product?.ideName ?: PlatformFrontendSplitBundle.message("jetbrains.client.tm")
    // Re-lays out for the new text. The width stays 426 because the minimum, preferred and maximum
    // widths are equal.
    pack()
  }

  override fun createActions(): Array<Action> {
    return arrayOf(cancelAction)
  }

  override fun doCancelAction() {
    // The termination request runs before the dialog closes.
    terminationRequest()
    super.doCancelAction()
  }

  fun closeProgress() {
    logger.debug { "Closing progress dialog" }
    // Closes directly rather than through doCancelAction, so terminationRequest is not invoked.
    close(2)
  }

  fun asConnectionProgress() = object : ConnectionProgressWindow() {
    override fun isCancelled(): Flow<Boolean> = this@ToolboxConnectDialog._isCancelled

    override fun show() {
      val isCancelled = this@ToolboxConnectDialog._isCancelled.value
      // Shows the dialog only if it is not already visible and was never cancelled.
      if (!this@ToolboxConnectDialog.isShowing && !isCancelled) {
        logger.debug { "Showing progress dialog from connection" }
        this@ToolboxConnectDialog.show()
      }
      else logger.debug { "Not showing the progress: isShowing - ${this@ToolboxConnectDialog.isShowing}, isCancelled -$isCancelled" }
    }

    // Connection events are ignored here, leaving the dialog's lifetime to Cancel and dialogScope.
    override fun notifyConnectionEstablished() {
      logger.debug { "Ignoring request to close progress dialog on connection" }
    }

    override fun close() {
      logger.debug { "Ignored request to close progress dialog" }
    }
  }
}
