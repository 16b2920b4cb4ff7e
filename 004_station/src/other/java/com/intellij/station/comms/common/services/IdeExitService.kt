/*
 * Describes the exit call: IdeExitRequest and IdeExitResponse use their generated serializers, and
 * the call is exposed at endpoint "/exit", version 1.
 */
package com.intellij.station.comms.common.services

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo

object IdeExitService : KotlinServiceMetaInfo<IdeExitRequest, IdeExitResponse>(
  IdeExitRequest.serializer(),
  IdeExitResponse.serializer()
) {
  override val endpoint: String = "/exit"
  override val version: String = "1"
}
