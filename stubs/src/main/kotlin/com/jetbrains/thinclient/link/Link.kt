// Stand-in for the thin client's link connection: flow handlers take the links the client is given,
// and the connection loop connects to each link it receives (here it prints the link).
package com.jetbrains.thinclient.link

import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.comms.ConnectionProgressWindow
import java.net.ConnectException
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import standin.host.Host

class ConnectionFlowArguments(val url: String)

interface LinkConnectionFlowHandler {
  /** A flow for the link, or null when this handler does not take it. */
  fun createFlow(url: ConnectionFlowArguments): LinkConnectionFlow?
}

interface LinkConnectionFlow {
  /** Starts connecting and returns the window that shows the progress; called on the EDT. */
  fun start(): ConnectionProgressWindow
}

open class LinkConnectionLoop(private val userName: String) {
  private val links = Channel<URI>(Channel.UNLIMITED)

  fun newConnection(uri: URI) {
    links.trySend(uri)
  }

  suspend fun runConnectionTrackerLoop(scope: CoroutineScope) {
    for (uri in links) {
      Host.println("client connection loop ($userName) received link $uri")
    }
  }

  /** Returns whether the loop retries the same link itself. */
  open suspend fun handleConnectionFailure(e: Throwable, isInitialConnection: Boolean): Boolean = false

  open fun terminate() {}
}

object LinkConnectionUtil {
  @JvmStatic
  fun isUnableToConnectError(e: Throwable): Boolean = e is ConnectException

  @JvmStatic
  fun getConnectionState(): ConnectionStateKind? = null
}
