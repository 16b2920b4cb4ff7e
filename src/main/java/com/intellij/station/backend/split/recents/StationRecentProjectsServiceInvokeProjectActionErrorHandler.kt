/*
 * Logs a warning naming the action text, action id and project id when an invoke-action command
 * could not be sent; it emits no status.
 */
package com.intellij.station.backend.split.recents

import com.intellij.openapi.diagnostic.logger

internal class StationRecentProjectsServiceInvokeProjectActionErrorHandler(
  private val actionText: String,
  private val command: InvokeActionCommand,
) : suspend () -> Unit {
  override suspend fun invoke() {
    logger<StationRecentProjectsService>().warn("Failed to send action $actionText: ${command.actionId} on ${command.projectId}")
  }
}
