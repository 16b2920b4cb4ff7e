// Stand-in for the IDE host's recent-projects API: providers hand the host the projects it lists.
package com.intellij.ide

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import kotlinx.coroutines.flow.Flow
import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

interface RecentProject {
  val icon: Icon?
  val projectId: String
  val displayName: String
  val projectPath: String?
  val branchName: String?
  val providerName: String?
  val providerPath: String?
  val providerIcon: Icon?
  val activationTimestamp: Long?
  val status: RecentProjectStatus
  val additionalActions: List<AnAction>

  fun canOpenProject(): Boolean
  fun openProject(actionEvent: AnActionEvent)
  fun removeFromRecent()
}

data class RecentProjectStatus(val isOpened: Boolean, val statusText: String?, val progressText: String?)

/** Extension `com.intellij.recentProjectsProvider`: the host lists what it gives and refreshes when it changes. */
interface RecentProjectProvider {
  val recentProjectsChanged: Flow<Unit>

  fun getRecentProjects(): List<RecentProject>
}

class RecentProjectIconHelper {
  companion object {
    /** The stand-in draws no image: the icon is blank, of the asked size. */
    @JvmStatic
    fun createIcon(data: ByteArray, isSvg: Boolean, iconSize: Int): Icon =
      ImageIcon(BufferedImage(iconSize, iconSize, BufferedImage.TYPE_INT_ARGB))
  }
}

fun unscaledProjectIconSize(): Int = 20
