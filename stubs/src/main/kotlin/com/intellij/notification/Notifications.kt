// Stand-in for the IDE host's notifications: showing one prints a line; groups come from plugin.xml.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.project.Project
import standin.host.Host
import java.util.concurrent.CopyOnWriteArrayList

enum class NotificationType { INFORMATION, WARNING, ERROR }

open class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
  private val expiredCallbacks = CopyOnWriteArrayList<Runnable>()
  val actions: MutableList<AnAction> = CopyOnWriteArrayList()
  var displayId: String? = null
    private set
  var isExpired: Boolean = false
    private set

  fun setDisplayId(displayId: String): Notification = also { this.displayId = displayId }

  fun addActions(actions: Collection<AnAction>): Notification = also { this.actions.addAll(actions) }

  fun whenExpired(callback: Runnable): Notification = also { expiredCallbacks.add(callback) }

  fun expire() {
    if (isExpired) return
    isExpired = true
    Host.println("notification expired: $title")
    expiredCallbacks.forEach { it.run() }
  }

  /**
   * The project is ignored here; IntelliJ uses it to choose the frame that shows the balloon.
   */
  open fun notify(project: Project?) {
    val actionTexts = actions.map { it.templatePresentation.text }
    Host.println("notification [$type] $title: $content" + if (actionTexts.isEmpty()) "" else " $actionTexts")
    Host.notifications.add(this)
  }

  companion object {
    @JvmField val KEY: DataKey<Notification> = DataKey.create("Notification")
  }
}

class NotificationGroup(val displayId: String) {
  fun createNotification(title: String, content: String, type: NotificationType): Notification =
    Notification(displayId, title, content, type)
}

class NotificationGroupManager {
  fun getNotificationGroup(groupId: String): NotificationGroup {
    check(Host.registrations("com.intellij.notificationGroup").any { it["id"] == groupId }) { "Notification group $groupId is not registered" }
    return NotificationGroup(groupId)
  }
}
