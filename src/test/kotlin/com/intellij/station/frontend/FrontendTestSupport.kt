package com.intellij.station.frontend

import com.intellij.station.core.toolbox.ToolboxStatus
import com.intellij.station.core.toolbox.ToolboxStatusService
import kotlinx.coroutines.flow.MutableStateFlow
import java.nio.file.Files
import java.nio.file.Path

/** A home and a plug-in folder of their own, so no station app of this machine is found, opened or replaced. */
fun useTempHomeAndPlugin(): Path {
  // A new folder on every call, so nothing carries over between test classes.
  val dir = Files.createTempDirectory("frontend")
  System.setProperty("user.home", dir.resolve("home").toString())
  System.setProperty("idea.plugin.path", dir.resolve("plugin").toString())
  Files.createDirectories(dir.resolve("plugin/toolbox"))
  // 3.2 is the same build the test stations announce in their hello.
  Files.writeString(dir.resolve("plugin/toolbox/build.txt"), "3.2")
  return dir.resolve("home")
}

/** Sets a private state flow of a service, as its own work would. */
@Suppress("UNCHECKED_CAST")
fun <T> setFlow(owner: Any, name: String, value: T) {
  // The name must be the exact private field; the cast holds only if that field is a
  // MutableStateFlow of T.
  val field = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }
  (field.get(owner) as MutableStateFlow<T>).value = value
}

/**
 * _toolboxStatus is the private flow behind toolboxStatus.
 */
fun setStatus(status: ToolboxStatus) = setFlow(ToolboxStatusService.getInstance(), "_toolboxStatus", status)
