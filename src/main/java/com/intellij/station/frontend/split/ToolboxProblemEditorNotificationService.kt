package com.intellij.station.frontend.split

import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Holds the status the editor banner shows; a null status shows no banner.
 */
@Service(Service.Level.APP)
class ToolboxProblemEditorNotificationService(scope: CoroutineScope) {
  /**
   * A StateFlow skips values equal to the current one, so re-emitting the same status triggers no
   * refresh.
   */
  val statusInEditor: MutableStateFlow<InEditorStatus?> = MutableStateFlow(null)

  init {
    // Collects for as long as the service scope lives.
    scope.launch {
      statusInEditor.collect(ToolboxProblemEditorNotificationServiceNotificationRefresher())
    }
  }
}
