/*
 * Bundles one recent-project record with its project and provider icons, built only when first
 * read, and the actions offered for it.
 */
package com.intellij.station.backend.split.recents

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.station.comms.common.recents.RecentProjectsResponse
import org.jetbrains.annotations.ApiStatus
import javax.swing.Icon

@ApiStatus.Internal
class IdeRecentProject(
  val record: RecentProjectsResponse.RecentProject,
  val projectIcon: Lazy<Icon>?,
  val providerIcon: Lazy<Icon>?,
  val actions: List<AnAction>,
)
