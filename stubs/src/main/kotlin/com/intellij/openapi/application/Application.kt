// Stand-in for the IDE host's application classes: plain, backed by standin.host.Host.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.util.BuildNumber
import com.intellij.util.messages.MessageBus
import standin.host.Host
import java.awt.EventQueue
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class Application internal constructor() : ComponentManagerEx {
  /**
   * This defaults to true when idea.is.internal is unset; IntelliJ treats an unset property as
   * false.
   */
  val isInternal: Boolean get() = System.getProperty("idea.is.internal", "true").toBoolean()
  val isUnitTestMode: Boolean get() = System.getProperty("idea.is.unit.test", "false").toBoolean()
  val isDispatchThread: Boolean get() = EventQueue.isDispatchThread()
  val messageBus: MessageBus = MessageBus()

  override fun <T : Any> getService(serviceClass: Class<T>): T = Host.service(serviceClass)
  fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T? = Host.serviceIfCreated(serviceClass)
  override suspend fun <T : Any> getServiceAsync(keyClass: Class<T>): T = Host.service(keyClass)

  /**
   * The modality state is ignored, so the runnable can run while a modal dialog is open, unlike in
   * IntelliJ.
   */
  fun invokeLater(runnable: Runnable, state: ModalityState) = SwingUtilities.invokeLater(runnable)

  /**
   * force and exitConfirmed are ignored; IntelliJ may ask the user to confirm unless exitConfirmed
   * is true.
   */
  fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean) {
    Host.println(if (restart) "restarting the IDE" else "exiting the IDE")
    Host.exitLater(restart)
  }
}

object ApplicationManager {
  private val application = Application()

  @JvmStatic
  fun getApplication(): Application = application
}

class ModalityState private constructor(private val name: String) {
  override fun toString(): String = name

  companion object {
    private val ANY = ModalityState("any")
    private val NON_MODAL = ModalityState("nonModal")

    @JvmStatic fun any(): ModalityState = ANY
    @JvmStatic fun nonModal(): ModalityState = NON_MODAL
    @JvmStatic fun current(): ModalityState = NON_MODAL
  }
}

class ApplicationInfo private constructor(val build: BuildNumber) {
  companion object {
    private val instance = ApplicationInfo(BuildNumber.fromString(System.getProperty("idea.build", "IU-253.1"))!!)

    @JvmStatic fun getInstance(): ApplicationInfo = instance
  }
}

object PathManager {
  @JvmStatic fun getHomePath(): String = System.getProperty("idea.home.path", System.getProperty("user.dir"))
  @JvmStatic fun getCommunityHomePath(): String = getHomePath()
}

object ExitStarter {
  @JvmStatic
  fun forceExitApplication(reason: String, restart: Boolean) {
    Host.println("forced ${if (restart) "restart" else "exit"}: $reason")
    Host.exit(restart)
  }
}

private object EdtDispatcher : CoroutineDispatcher() {
  override fun dispatch(context: CoroutineContext, block: Runnable) = SwingUtilities.invokeLater(block)
}

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext get() = EdtDispatcher

/** Modality has no meaning here: the EDT runs everything in order. */
@Suppress("UnusedReceiverParameter")
fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext
