// Stand-in for the IDE host's client id: this host has one local client.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    val current: ClientId = ClientId("Host")
    val currentOrNull: ClientId? get() = current

    /**
     * The given id is ignored; IntelliJ makes it current while the action runs.
     */
    @JvmStatic
    fun <T> withClientId(clientId: ClientId, action: () -> T): T = action()
  }
}
