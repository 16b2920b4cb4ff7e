/*
 * Describes a service that takes an IdeNotificationRequest and returns Unit, giving the
 * serializers for each direction and the "/showNotification" endpoint.
 */
package com.intellij.station.comms.common.notifications

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.builtins.serializer

object IdeNotificationsMetaInfo : KotlinServiceMetaInfo<IdeNotificationRequest, Unit>(
    requestSerializer = IdeNotificationRequest.Companion.serializer(),
    responseSerializer = Unit.serializer()
) {
  override val endpoint: String = "/showNotification"
}
