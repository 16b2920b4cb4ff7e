/*
 * Binds popup requests to a fixed endpoint, with a Unit serializer as the response, so replies
 * carry no data.
 */
package com.intellij.station.comms.common.services

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.builtins.serializer

object ProjectPopupService : KotlinServiceMetaInfo<ProjectPopupRequest, Unit>(
  ProjectPopupRequest.serializer(),
  Unit.serializer()
) {
  /**
   * This path sits under a test prefix, unlike the protocol-handler endpoint.
   */
  override val endpoint: String
    get() = "/test/station/projectPopup"
}
