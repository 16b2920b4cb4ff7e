// Stand-in for the thin client's welcome manager, which exits the client when no session keeps it.
package com.jetbrains.thinclient.welcomeScreen

import com.jetbrains.rd.util.lifetime.Lifetime
import standin.host.Host

object ThinClientWelcomeManager {
  @JvmStatic
  fun registerRemoteDevSession() {}

  @JvmStatic
  fun suppressAutomaticClientExit(lifetime: Lifetime, reason: String) {
    Host.println("automatic client exit suppressed: $reason")
    lifetime.onTermination { Host.println("automatic client exit no longer suppressed: $reason") }
  }
}
