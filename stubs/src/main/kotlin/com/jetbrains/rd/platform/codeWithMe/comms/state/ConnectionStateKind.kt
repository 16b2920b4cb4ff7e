// Stand-in for the thin client's connection state kinds.
package com.jetbrains.rd.platform.codeWithMe.comms.state

sealed class ConnectionStateKind {
  object Connected : ConnectionStateKind()
  object Terminated : ConnectionStateKind()
}
