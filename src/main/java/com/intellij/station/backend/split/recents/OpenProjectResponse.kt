/*
 * Models the stages of opening a recent project. Started is reported when opening begins, and a
 * Finished result follows as either Success or Failure. Failure may carry an error text and
 * follow-up actions. Disconnect carries no project id.
 */
package com.intellij.station.backend.split.recents

import com.intellij.openapi.actionSystem.AnAction
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Nls

@ApiStatus.Internal
sealed interface OpenProjectResponse {
  class Started(val projectId: String) : OpenProjectResponse

  interface Finished : OpenProjectResponse {
    val projectId: String
  }

  class Success(override val projectId: String) : Finished

  class Failure(
    override val projectId: String,
    val errorMessage: @Nls String?,
    val actions: List<AnAction>,
  ) : Finished

  object Disconnect : OpenProjectResponse
}
