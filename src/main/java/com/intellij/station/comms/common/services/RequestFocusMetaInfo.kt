/*
 * Describes the focus service: a request and response type, whose kotlinx serializers go to the
 * KotlinServiceMetaInfo base, plus its endpoint string.
 */
package com.intellij.station.comms.common.services

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.Serializable

object RequestFocusMetaInfo : KotlinServiceMetaInfo<RequestFocusMetaInfo.FocusRequest, RequestFocusMetaInfo.FocusResponse>(FocusRequest.serializer(), FocusResponse.serializer()) {
  /**
   * projectPath defaults to null, so a request may leave it out.
   */
  @Serializable
  data class FocusRequest(val userInitiated: Boolean, val projectPath: String? = null)

  @Serializable
  data class FocusResponse(val success: Boolean)

  override val endpoint: String = "/focus"
}
