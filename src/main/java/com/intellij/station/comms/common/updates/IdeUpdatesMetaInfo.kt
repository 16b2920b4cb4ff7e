package com.intellij.station.comms.common.updates

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo

/**
 * Meta information about communications regarding update of specific IDE version
 */
object IdeUpdatesMetaInfo : KotlinServiceMetaInfo<IdeUpdatesRequest, IdeUpdatesResponse>(
  IdeUpdatesRequest.serializer(), IdeUpdatesResponse.serializer()) {
  /**
   * Path under which this request/response pair is exchanged; both sides must use the same string.
   */
  override val endpoint: String = "/ideUpdates"
}
