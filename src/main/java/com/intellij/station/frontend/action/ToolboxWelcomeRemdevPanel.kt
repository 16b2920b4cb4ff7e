/*
 * Builds a popup panel that offers to install, update or open Toolbox for remote development and
 * keeps its controls in step with Toolbox and connection status. createPanel lays out the controls
 * and stores the button, progress label and error banner in lateinit fields, which the uiState
 * observer writes to, so createPanel must run before uiState is assigned. While the panel is
 * showing, subscribeToEvents combines four status flows through updateState into a State, and the
 * observer pushes it into the controls and repacks the popup. showPopup wraps a new panel in a
 * popup and positions it by the triggering component.
 */
package com.intellij.station.frontend.action

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.util.PopupUtil
import com.intellij.openapi.wm.impl.welcomeScreen.WelcomeScreenActionsUtil
import com.intellij.station.core.toolbox.ToolboxStatus
import com.intellij.station.core.toolbox.ToolboxStatusService
import com.intellij.station.frontend.StationFrontendBundle
import com.intellij.station.frontend.icons.StationFrontendIcons
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.InlineBanner
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.layout.ValueComponentPredicate
import com.intellij.util.ui.AsyncProcessIcon
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.launchOnShow
import com.intellij.util.ui.launchOnceOnShow
import java.awt.Point
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class ToolboxWelcomeRemdevPanel(private val project: Project?) {
  private lateinit var button: JButton
  private lateinit var progressLabel: JLabel
  private lateinit var errorMessageLabel: InlineBanner
  /**
   * Drive visibleIf on the button row and progress row; only the uiState observer changes them.
   */
  private val isButtonVisiblePredicate = ValueComponentPredicate(true)
  private val isProgressVisiblePredicate = ValueComponentPredicate(true)
  
  private val statusService = ToolboxStatusService.getInstance()
  
  /**
   * Fails at construction with the service's classloader and current client in the message when
   * the service lookup returns null.
   */
  private val remdevService = ApplicationManager.getApplication().getService(ToolboxWelcomeRemdevService::class.java) ?:
    throw RuntimeException("Cannot find service ${ToolboxWelcomeRemdevService::class.java.name} " +
                           "(classloader=${ToolboxWelcomeRemdevService::class.java.classLoader}, client=${ClientId.currentOrNull})")

  /**
   * Assigned by showPopup after createPanel; every use is null-safe, so a panel without a popup
   * still updates but skips repacking and the retry wait.
   */
  var popup: JBPopup? = null
  
  /**
   * A null progressText hides the progress row and a null buttonText hides the button;
   * buttonEnabled defaults to whether buttonText is set.
   */
  private class State(
    val progressText: String?,
    val buttonText: String?,
    val buttonEnabled: Boolean = buttonText != null,
    val errorMessage: String?,
  )
  
  /**
   * Every state goes through this property. The observer pushes every new panel state into the
   * button, progress label and error banner.
   */
  private var uiState: State by Delegates.observable(initialState()) { _, _, newValue ->
    button.text = newValue.buttonText
    button.isEnabled = newValue.buttonEnabled
    /**
     * The button is hidden while an error is shown, so the banner's retry action takes its place;
     * for example, Installed with lastError set gives a banner and no button.
     */
    isButtonVisiblePredicate.set(newValue.buttonText != null && newValue.errorMessage == null)
    progressLabel.text = newValue.progressText
    isProgressVisiblePredicate.set(newValue.progressText != null)
    /**
     * An empty message is set when there is no error; the banner is hidden then anyway.
     */
    errorMessageLabel.setMessage(newValue.errorMessage ?: "")
    errorMessageLabel.isVisible = newValue.errorMessage != null
    // resize the popup to the changed content
    popup?.pack(true, true)
  }
  
  fun createPanel(): JComponent {
    val panel = panel {
      row {
        icon(StationFrontendIcons.Toolbox_logo_large)
          .align(AlignY.TOP)
          .gap(RightGap.SMALL)
        
        panel {
          row {
            text(StationFrontendBundle.message("popup.title.remote.development.moves.to.toolbox"), 40)
              .applyToComponent { font = JBFont.label().asBold() }
              .comment(StationFrontendBundle.message("popup.message.remote.development.moves.to.toolbox"), 40)
          }
          row {
            // Kept in a field so the uiState observer can set its message and visibility.
            errorMessageLabel = cell(InlineBanner())
            .applyToComponent {
              showCloseButton(false)
              status = EditorNotificationPanel.Status.Error
              // Retry runs the same connection path as the main button.
              addAction(StationFrontendBundle.message("popup.action.remote.development.try.again")) {
                createNewSshConnection()
              }
            }
            .component
          }
          row {
            cell(AsyncProcessIcon("ToolboxWelcomeScreenAction"))
              .gap(RightGap.SMALL)
            progressLabel = label("")
              .component
          }.visibleIf(isProgressVisiblePredicate)
          row {
            button = button("") {
              createNewSshConnection()
            }.applyToComponent {
              putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, true)
            }.component
          }.visibleIf(isButtonVisiblePredicate)
        }.align(Align.FILL).resizableColumn()
      }
    }.apply {
      border = JBUI.Borders.empty(10)
      isOpaque = false
    }
    // Ties the status subscription to the panel being shown, using the scope launchOnShow
    // provides.
    panel.launchOnShow("ToolboxWelcomePanel") {
      subscribeToEvents()
    }
    // Delegates.observable does not call its observer for the initial value, so this first
    // assignment is what fills the button and label with real text, now that the lateinit fields
    // exist.
    updateStateNow()
    
    return panel
  }

  private fun createNewSshConnection() {
    // The connector and this panel go to the closure, which runs once the popup content is
    // showing.
    val connector = remdevService.createNewSshConnection(project)
    // Runs once the popup content is shown: waits for the connection and closes the popup when it
    // was initiated.
    popup?.content?.launchOnceOnShow("ToolboxWelcomePanel", block = ToolboxWelcomeRemdevPanelCreateNewSshConnectionClosure(connector, this))
  }

  /**
   * An extension on CoroutineScope so that launch runs in the scope given by launchOnShow.
   */
  fun CoroutineScope.subscribeToEvents() {
    launch {
      // combine emits only after each of the four flows has a value; collectLatest keeps just the
      // newest State if updates arrive faster than they are applied.
      combine(
        statusService.toolboxStatus,
        statusService.toolboxInstalling,
        remdevService.isRunning,
        remdevService.lastError,
      ) { status, isInstalling, isRunning, error ->
        updateState(status, isInstalling, isRunning, error)
      }.collectLatest { newState ->
        uiState = newState
      }
    }
    // Applies current values right away instead of waiting for the launched collector's first
    // emission.
    updateStateNow()
  }


  private fun updateStateNow() {
    uiState = updateState(statusService.toolboxStatus.value,
                          statusService.toolboxInstalling.value,
                          remdevService.isRunning.value,
                          remdevService.lastError.value)
  }

  
  private fun initialState(): State =
    State(StationFrontendBundle.message("popup.message.progress.searching.for.toolbox"),
          null, false, null)

  /**
   * Priority order: installing wins over a running task, and both win over the Toolbox status; for
   * example, isInstalling true with status Installed yields only the installing progress text and
   * no button.
   */
  private fun updateState(toolboxStatus: ToolboxStatus,
                          isInstalling: Boolean,
                          isTaskRunning: Boolean,
                          lastError: String?): State {
    if (isInstalling) {
      // A null buttonText makes buttonEnabled false, and the observer hides the button row.
      return State(StationFrontendBundle.message("popup.message.progress.toolbox.is.installing"), null, errorMessage = lastError)
    } else if (isTaskRunning) {
      return State(StationFrontendBundle.message("popup.message.progress.opening.toolbox"), null, errorMessage = lastError)
    }

    return when (toolboxStatus) {
      ToolboxStatus.NotYetComputed ->
        State(StationFrontendBundle.message("popup.message.progress.searching.for.toolbox"), null, errorMessage = lastError)

      // The install button stays visible but is disabled when Toolbox is unsupported.
      ToolboxStatus.NotInstalled,
      ToolboxStatus.Unsupported ->
        State(null, StationFrontendBundle.message("popup.action.remote.development.moves.to.toolbox.install"), toolboxStatus != ToolboxStatus.Unsupported, lastError)

      
      is ToolboxStatus.Installed -> {
        // Chooses between the update label and the open label for the same button.
        val needUpdate = remdevService.needUpdateToolbox(toolboxStatus)
        State(null, if (needUpdate) {
          StationFrontendBundle.message("popup.action.remote.development.moves.to.toolbox.update")
        } else {
          StationFrontendBundle.message("popup.action.remote.development.moves.to.toolbox.open")
        }, errorMessage = lastError)
      }
    }
  }

  companion object {

    fun showPopup(e: AnActionEvent) {
      // Without an open project no project activity has searched for the station app yet.
      ToolboxStatusService.getInstance().scheduleUpdateToolboxStatus()
      // Each call builds a new panel and popup; no state is shared between popups.
      val toolboxWelcomePanel = ToolboxWelcomeRemdevPanel(e.project)
      val backgroundWrapper = BackgroundWrapper().apply { 
        setContent(toolboxWelcomePanel.createPanel()) 
      }
      val popup = JBPopupFactory.getInstance()
        .createComponentPopupBuilder(backgroundWrapper, null).createPopup()
      // Links the popup to the action presentation's toggled state.
      PopupUtil.addToggledStateListener(popup, e.presentation)
      toolboxWelcomePanel.popup = popup
      
      // Anchors on the component behind the input event, or else on the custom component stored in
      // the presentation.
      val contextComponent = e.inputEvent?.component as? JComponent ?: e.presentation.getClientProperty(CustomComponentAction.COMPONENT_KEY) as JComponent?
      if (contextComponent != null && contextComponent.isShowing) {
        // Show to the right of the component on the non-modal welcome screen, below it otherwise.
        if (e.getData(WelcomeScreenActionsUtil.NON_MODAL_WELCOME_SCREEN) == true) {
          // Places the popup 4 scaled pixels to the right of the component, with its top edge
          // aligned.
          val at = RelativePoint(contextComponent, Point(contextComponent.width + JBUI.scale(4), 0))
          popup.show(at)
        }
        else {
          // Places the popup 4 scaled pixels below the component, with its left edge aligned.
          val at = RelativePoint(contextComponent, Point(0, contextComponent.height + JBUI.scale(4)))
          popup.show(at)
        }
      } else {
        // Used when there is no anchor component or it is not showing.
        popup.showInBestPositionFor(e.dataContext)
      }
    }
    
  }
}
