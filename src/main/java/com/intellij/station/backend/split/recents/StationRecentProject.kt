/*
 * Adapts an IdeRecentProject to the IDE's RecentProject interface. Most fields read the record
 * this object was built with. Status, additional actions and openability are looked up again by id
 * in StationRecentProjectsService's current list, falling back to the stored copy when the id is
 * gone. Opening and removal are passed to that service by id.
 */
package com.intellij.station.backend.split.recents

import com.intellij.ide.RecentProject
import com.intellij.ide.RecentProjectStatus
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.text.StringUtil
import com.intellij.station.backend.split.StationBackendSplitBundle
import com.intellij.station.comms.common.recents.RecentProjectsResponse
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import javax.swing.Icon

/**
 * IdeRecentProject is not a data class, so two instances are equal only when they wrap the same
 * IdeRecentProject object.
 */
data class StationRecentProject(val project: IdeRecentProject) : RecentProject {
  /**
   * Both icons are computed once, when this object is built, by reading the lazy values; later
   * list updates do not change them.
   */
  override val icon: Icon? = project.projectIcon?.value

  val record: RecentProjectsResponse.RecentProject
    get() = project.record

  override val projectId: @NonNls String
    get() = record.id

  override val displayName: @Nls String
    get() = record.displayName

  override val projectPath: @NlsSafe String?
    get() = record.projectPath

  override val branchName: @NonNls @NlsSafe String?
    get() = record.branchName

  override val providerName: @NlsSafe String?
    get() = record.providerName

  override val providerPath: String?
    get() = record.providerPath

  override val providerIcon: Icon? = project.providerIcon?.value

  override val activationTimestamp: Long?
    get() = record.activationTimestamp

  override val status: RecentProjectStatus
    get() {
      val project = upToDateProject
      val hostStatusDto = project.record.hostStatus
      val projectStatusText = hostStatusDto?.statusText
      // The host's progress text, if any, has its words capitalized by StringUtil before display.
      val projectProgressText = hostStatusDto?.progressText?.let { StringUtil.capitalizeWords(it, false) }

      // Fall back to the local opening state when the host reports no progress
      val progressText = projectProgressText
                         ?: if (service<StationRecentProjectProgressManager>().isProjectOpening(record.id))
                           // The local opening message is used only when the host sends no
                           // progress text and the progress manager reports this id as opening.
                           StationBackendSplitBundle.message("station.opening.project.project.widget.status")
                         else null
      return RecentProjectStatus(project.record.isProjectOpened, projectStatusText, progressText)
    }

  override val additionalActions: List<AnAction>
    get() = upToDateProject.actions

  /**
   * A project whose host reports no status counts as openable.
   */
  override fun canOpenProject(): Boolean =
    upToDateProject.record.hostStatus?.canOpenProject ?: true

  override fun openProject(actionEvent: AnActionEvent) {
    service<StationRecentProjectsService>().openProject(record.id)
  }

  override fun removeFromRecent() {
    service<StationRecentProjectsService>().removeFromRecent(record.id)
  }

  private val upToDateProject: IdeRecentProject
    get() = service<StationRecentProjectsService>().recentProjects.value.find { it.record.id == record.id } ?: project
}
