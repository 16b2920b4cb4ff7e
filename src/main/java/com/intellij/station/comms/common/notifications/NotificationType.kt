/*
 * Severity carried by IdeNotificationRequest; kotlinx serialization encodes each constant by its
 * name.
 */
package com.intellij.station.comms.common.notifications

enum class NotificationType {
  Error, Warning, Info
}
