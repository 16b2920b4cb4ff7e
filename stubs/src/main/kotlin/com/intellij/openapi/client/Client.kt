// Stand-in for the IDE host's client sessions: this host has no remote controller session.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId

enum class ClientKind { CONTROLLER, GUEST, ALL }

interface ClientAppSession {
  val clientId: ClientId
}

object ClientSessionsManager {
  /**
   * Empty for every kind, whereas in the IDE the ALL list holds at least the local session.
   */
  @JvmStatic fun getAppSessions(kind: ClientKind): List<ClientAppSession> = emptyList()
}
