/*
 * Serializable payload for showing an IDE notification; chainID is optional and defaults to null.
 */
package com.intellij.station.comms.common.notifications

import kotlinx.serialization.Serializable

@Serializable
data class IdeNotificationRequest(
  val title: String,
  val text: String,
  val notificationType: NotificationType,
  val chainID: String? = null,
)
