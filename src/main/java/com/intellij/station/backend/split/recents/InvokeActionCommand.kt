/*
 * Names one action, by id, to run on one project.
 */
package com.intellij.station.backend.split.recents

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
internal data class InvokeActionCommand(
  val projectId: String,
  val actionId: String,
)
