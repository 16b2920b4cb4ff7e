// The thin client's part of the IDE example: it hands links to the link flow handlers, asks the
// restart handlers for a restart and the log file providers for their files, through the
// extensions the plug-in registers.
package standin.ide

import com.jetbrains.thinclient.comms.ClientRestartHandler
import com.jetbrains.thinclient.diagnostics.ThinClientLocalLogFileProvider
import com.jetbrains.thinclient.link.ConnectionFlowArguments
import com.jetbrains.thinclient.link.LinkConnectionFlowHandler
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking
import standin.host.Host

/** Starts the flow of the first handler that takes the link and shows its progress window. */
fun openLink(url: String) {
  val arguments = ConnectionFlowArguments(url)
  val flow = Host.extensions("com.jetbrains.thinclient.linkConnectionFlowHandler")
    .firstNotNullOfOrNull { (it as LinkConnectionFlowHandler).createFlow(arguments) }
  if (flow == null) {
    Host.println("no link flow handler takes $url")
    return
  }
  Host.println("link flow ${flow.javaClass.simpleName} starts for $url")
  SwingUtilities.invokeAndWait { flow.start().show() }
}

/** Restarts the client when a restart handler takes the restart. */
fun restartClient() {
  val taken = Host.extensions("com.jetbrains.thinclient.clientRestartHandler")
    .any { (it as ClientRestartHandler).restartClient { Host.println("client restart approved") } }
  if (!taken) Host.println("no restart handler takes the restart")
}

fun printClientLogFiles() = runBlocking {
  Host.extensions("com.jetbrains.thinclient.localLogFileProvider").forEach {
    val provider = it as ThinClientLocalLogFileProvider
    Host.println("log file ${provider.getLogEntryPath()}: ${provider.receiveLogsFilePath() ?: "none"}")
  }
}
