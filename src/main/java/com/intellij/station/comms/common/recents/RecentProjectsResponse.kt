/*
 * Defines the recent-projects messages as a sealed kotlinx.serialization hierarchy whose subtypes
 * are told apart by their SerialName. RecentProjects carries the project list, built from the
 * nested payload classes, while the OpenProject subtypes report the outcome of opening one project
 * by id.
 */
package com.intellij.station.comms.common.recents

import com.intellij.station.comms.common.utils.Image
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface RecentProjectsResponse {
  @Serializable
  data class HostStatus(
    val canOpenProject: Boolean,
    val statusText: String?,
    val progressText: String?
  )

  /**
   * Defaulted fields may be left out of incoming data and then take these defaults on decode.
   */
  @Serializable
  data class Action(
    val actionId: String,
    val text: String,
    val icon: ProjectIcon? = null,
    val isRepeatable: Boolean = false
  )

  @Serializable
  data class ProjectIcon(val dark: Image?, val light: Image?)

  @Serializable
  data class ConnectionData(
    val pluginId: String,
    val environmentId: String,
    val targetIde: String,
  )

  /**
   * Nullable fields without a default still count as required properties, so incoming data must
   * supply them, even if only as null.
   */
  @Serializable
  data class RecentProject(
    val id: String,
    val displayName: String,
    val projectPath: String?,
    val providerName: String?,
    val providerPath: String?,
    val branchName: String?,
    val ideBuild: String?,
    val icon: ProjectIcon?,
    val providerIcon: Image?,
    val activationTimestamp: Long?,
    val connectionData: ConnectionData?,
    val isProjectOpened: Boolean = false,
    val hostStatus: HostStatus? = null,
    val additionalActions: List<Action> = emptyList()
  )

  /**
   * These SerialName values are the wire discriminators, so renaming one breaks decoding on the
   * other side.
   */
  @SerialName("recentProjects")
  @Serializable
  data class RecentProjects(val projects: List<RecentProject>) : RecentProjectsResponse

  @SerialName("openProjectError")
  @Serializable
  data class OpenProjectError(
    val id: String,
    val message: String,
    val logMessage: String,
    val actions: List<Action> = emptyList()
  ) : RecentProjectsResponse

  @SerialName("openProjectInProgress")
  @Serializable
  data class OpenProjectInProgress(
    val id: String,
  ) : RecentProjectsResponse

  @SerialName("openProjectSucceeded")
  @Serializable
  data class OpenProjectSucceeded(
    val id: String,
  ) : RecentProjectsResponse

  companion object {
    const val SEPARATOR_ACTION_ID: String = "separator"
    /**
     * Data-class equality makes any Action("separator", "") with default icon and isRepeatable
     * equal to this divider entry.
     */
    val SEPARATOR_ACTION: Action = Action(SEPARATOR_ACTION_ID, "")
  }
}
