/*
 * Defines the typed contract for a log-collection call at one fixed endpoint, handing the Request
 * and Response serializers to the KotlinServiceMetaInfo base; Response is a sealed family whose
 * variants are told apart when encoded by their SerialName tags.
 */
package com.intellij.station.comms.common.services.remoteDev

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object LogCollectionServiceMetaInfo : KotlinServiceMetaInfo<LogCollectionServiceMetaInfo.Request, LogCollectionServiceMetaInfo.Response>(
  Request.serializer(),
  Response.serializer(),
) {
  override val endpoint: String = "/remoteDev/collectLogs"

  @Serializable
  data class Request(
    val showInFileBrowser: Boolean,
  )

  @Serializable
  sealed interface Response {
    @Serializable
    @SerialName("indeterminateProgress")
    data class IndeterminateProgress(val text: String?) : Response

    @Serializable
    @SerialName("progress")
    data class Progress(val value: Float, val text: String?) : Response

    @Serializable
    @SerialName("success")
    data class Success(val pathToLogFile: String, val fileBrowserShown: Boolean) : Response

    @Serializable
    @SerialName("error")
    data class Error(val message: String) : Response
  }
}
