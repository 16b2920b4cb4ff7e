/*
 * Describes the logs service by pairing a field-less request with a response holding a log path,
 * and handing both serializers to KotlinServiceMetaInfo.
 */
package com.intellij.station.comms.common.services

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.Serializable

object RequestToolboxLogsMetaInfo : KotlinServiceMetaInfo<RequestToolboxLogsMetaInfo.RequestLogs, RequestToolboxLogsMetaInfo.LogsResponse>(RequestLogs.serializer(), LogsResponse.serializer()) {
  @Serializable
  object RequestLogs

  /**
   * pathToLogFile is nullable, so a response may carry no path.
   */
  @Serializable
  data class LogsResponse(val pathToLogFile: String?)

  override val endpoint: String = "/remoteDev/getLogs"
}
