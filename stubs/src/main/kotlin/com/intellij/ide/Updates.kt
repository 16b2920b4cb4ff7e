// Stand-in for the IDE host's external update API: the update widget shows a provider's state and action.
package com.intellij.ide

import com.intellij.openapi.actionSystem.AnAction
import kotlinx.coroutines.flow.StateFlow
import javax.swing.Icon

/** Extension `com.intellij.updatesInfoProvider`. */
interface ExternalUpdateProvider {
  fun getUpdatesState(): ExternalUpdateState
  fun getUpdatesStateFlow(): StateFlow<ExternalUpdateState>
}

sealed interface ExternalUpdateState {
  object NoUpdates : ExternalUpdateState
  class Available(val info: IdeUpdateInfo) : ExternalUpdateState
  class Downloading(val info: IdeUpdateInfo) : ExternalUpdateState
  class ReadyToInstall(val info: IdeUpdateInfo) : ExternalUpdateState
}

class IdeUpdateInfo(val icon: Icon, val action: AnAction)
