// Stand-in for the IDE host's service API: services are created on first request.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = []) {
  enum class Level { APP, PROJECT }
}

interface ComponentManager {
  fun <T : Any> getService(serviceClass: Class<T>): T
}

interface ComponentManagerEx : ComponentManager {
  suspend fun <T : Any> getServiceAsync(keyClass: Class<T>): T
}

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

suspend inline fun <reified T : Any> serviceAsync(): T = ApplicationManager.getApplication().getServiceAsync(T::class.java)

/**
 * Calls the blocking getService, whereas the IDE's version asks
 * ComponentManagerEx.getServiceAsync.
 */
@Suppress("RedundantSuspendModifier")
suspend inline fun <reified T : Any> ComponentManager.serviceAsync(): T = getService(T::class.java)
