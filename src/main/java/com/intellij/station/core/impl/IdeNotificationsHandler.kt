/*
 * Receives IDE notification requests from the Station REST layer and shows them as balloons in the
 * Toolbox Messages group. handle only launches the display on the injected scope, so it returns
 * before the notification appears. Each notification is created under the client id of the single
 * controller session, or under the current one otherwise. Notifications that carry a chain id are
 * tracked so that newer ones can expire older ones.
 */
package com.intellij.station.core.impl

import com.intellij.codeWithMe.ClientId
import com.intellij.notification.Notification
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.notifications.IdeNotificationRequest
import com.intellij.station.comms.common.notifications.IdeNotificationsMetaInfo
import com.intellij.station.comms.common.notifications.NotificationType as StationNotificationType
import com.intellij.station.core.services.StationRestServiceHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

@Suppress("UnstableApiUsage")
class IdeNotificationsHandler(private val scope: CoroutineScope) : StationRestServiceHandler<IdeNotificationRequest, Unit> {

  /**
   * Holds pairs of chain id and notification for chained notifications only, and each entry is
   * removed when its notification expires.
   */
  private val shownNotifications = ConcurrentHashMap.newKeySet<Pair<String, Notification>>()

  override val metaInfo: ServiceMetaInfo<IdeNotificationRequest, Unit> = IdeNotificationsMetaInfo

  override suspend fun handle(request: IdeNotificationRequest) {
    scope.launch {
      showNotification(request)
    }
  }

  private suspend fun showNotification(request: IdeNotificationRequest) {
    val application = ApplicationManager.getApplication() as ComponentManagerEx
    val notificationGroupManager = application.getServiceAsync(NotificationGroupManager::class.java)
    val notificationGroup = notificationGroupManager.getNotificationGroup("Toolbox Messages")
    // singleOrNull gives null for zero or several controller sessions, so two sessions fall back
    // to ClientId.current.
    val toolboxSession = ClientSessionsManager.getAppSessions(ClientKind.CONTROLLER).singleOrNull()
    val clientId = toolboxSession?.clientId ?: ClientId.current

    ClientId.withClientId(clientId) {
      val notification = notificationGroup.createNotification(
        request.title,
        request.text,
        request.toNotificationType(),
      )
      notification.setDisplayId("toolbox.provided.notification")
      // Comparing by identity removes only this exact notification's entry, even if another entry
      // has equal content.
      notification.whenExpired { shownNotifications.removeIf { it.second === notification } }

      // A new notification in a chain replaces the earlier ones of that chain
      val chainID = request.chainID
      if (chainID != null) {
        // filter copies the matching entries into a list first, so expiry callbacks that remove
        // set entries do not disturb this loop.
        shownNotifications.filter { it.first == chainID }.forEach { it.second.expire() }
        shownNotifications.add(chainID to notification)
      }
      notification.notify(null)
    }
  }

  /**
   * Maps each Station severity to one IDE type, and the when has no else branch because it covers
   * every case.
   */
  private fun IdeNotificationRequest.toNotificationType(): NotificationType = when (notificationType) {
    StationNotificationType.Info -> NotificationType.INFORMATION
    StationNotificationType.Warning -> NotificationType.WARNING
    StationNotificationType.Error -> NotificationType.ERROR
  }
}
