/*
 * Defines a closed set of serializable messages whose variants kotlinx.serialization tells apart
 * by their SerialName labels when encoding polymorphically; the companion builds common problem
 * reports.
 */
package com.intellij.station.comms.common.services.remoteDev

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface ToolboxToClientMessage {
  @Serializable
  @SerialName("link")
  data class NewLink(val link: String) : ToolboxToClientMessage

  @Serializable
  @SerialName("problem")
  data class ProblemReport(
    val uid: Long,
    val problemDescription: String,
    val canSolveItself: Boolean,
    val isFatal: Boolean,
    @Deprecated(message = "Used by 251.0 builds")
    @EncodeDefault(mode = EncodeDefault.Mode.ALWAYS)
    val fixActions: List<String>? = emptyList(),
    val actions: List<FixAction>? = null,
    val seamlessReconnectImpossible: Boolean = false,
    val problemId: String? = null
  ) : ToolboxToClientMessage

  @Serializable
  @SerialName("noProblem")
  data object NoProblemReport : ToolboxToClientMessage

  @Serializable
  data class FixAction(val text: String, val isRepeatable: Boolean = false)

  companion object {
    /**
     * Each factory sets uid 0 and an empty actions list, differing only in the canSolveItself and
     * isFatal flags.
     */
    fun progressProblem(message: String): ProblemReport = ProblemReport(0, message, true, false, actions = listOf())
    fun fatalProblem(message: String): ProblemReport = ProblemReport(0, message, false, true, actions = listOf())
    fun nonFatalProblem(message: String): ProblemReport = ProblemReport(0, message, false, false, actions = listOf())
  }
}
