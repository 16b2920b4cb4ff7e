// Stand-in for the remote-development host's unattended mode: on with -Drdserver.unattended=true,
// its join link from -Drdserver.join.link.
package com.jetbrains.rdserver.unattendedHost.connection

class UnattendedModeManagerImpl private constructor() {
  val isUnattendedMode: Boolean get() = System.getProperty("rdserver.unattended", "false").toBoolean()

  fun remoteDevDirectLink(): String? = System.getProperty("rdserver.join.link", "tcp://127.0.0.1:5990#jt=stand-in")

  companion object {
    private val instance = UnattendedModeManagerImpl()

    @JvmStatic fun getInstance(): UnattendedModeManagerImpl = instance
  }
}
