/*
 * Pairs the exit request and response serializers with the "/exit" endpoint, so both sides encode
 * and decode one shared contract.
 */
package com.intellij.station.comms.common.services

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo

object IdeExitService : KotlinServiceMetaInfo<IdeExitRequest, IdeExitResponse>(
  IdeExitRequest.serializer(),
  IdeExitResponse.serializer(),
) {
  override val endpoint: String = "/exit"
}
