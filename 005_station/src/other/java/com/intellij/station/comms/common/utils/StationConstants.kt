/*
 * Defines header names and a placeholder endpoint value, and works out the Unix domain socket
 * paths for the Station server. On Linux, when XDG_RUNTIME_DIR is set and exists, the main socket
 * goes there and the per-user temp-directory socket becomes the extra link address. Elsewhere the
 * temp-directory socket is the main address and there is no extra link. Paths are recomputed on
 * every property read.
 */
package com.intellij.station.comms.common.utils

import java.net.UnixDomainSocketAddress
import java.nio.file.Files
import java.nio.file.Path

object StationConstants {
  val ideIdHeader = "X-Ide-Id"

  val idePidHeader = "X-Ide-Pid"

  val ideInstallPathHeader = "X-Ide-Install-Path"

  val ideFullVersionHeader = "X-Ide-Full-Version"

  val stationFailureHeader = "X-Station-Failure"

  val unknownEndpointValue = "no-endpoint"

  /**
   * Prefix match ignoring case, so "Linux" matches; read once when the object initializes.
   */
  val isLinux: Boolean = System.getProperty("os.name").startsWith("linux", ignoreCase = true)

  val isMac: Boolean = System.getProperty("os.name").startsWith("mac", ignoreCase = true)

  /**
   * Returns the preferred address where the Station server should be running.
   */
  val stationAddress: UnixDomainSocketAddress
    get() {
      return stationAddressLinuxPreferred()
             ?: stationAddressCommonTempdir()
    }

  /**
   * Returns the common temp-directory address as an additional link when the Linux-preferred address is in use.
   */
  val additionalLinkAddress: UnixDomainSocketAddress?
    get() {
      return when {
        stationAddressLinuxPreferred() != null -> stationAddressCommonTempdir()
        else -> null
      }
    }

  val ideBaseDirectory: String
    get() = linuxXdgRuntimeDir() ?: System.getProperty("java.io.tmpdir")

  internal val baseDirectoryAndUserName: Pair<String, String>
    get() {
      // A blank or "?" user.name falls back to USER, then to "user"; e.g. "?" with USER unset
      // yields jb.station.user.sock.
      val userName = System.getProperty("user.name")?.takeIf { it.isNotBlank() && it != "?" } ?: System.getenv("USER") ?: "user"
      val tempDirectory = System.getProperty("java.io.tmpdir")

      return Pair(tempDirectory, userName)
    }

  private fun linuxXdgRuntimeDir(): String? {
    if (!isLinux) return null
    val dir = System.getenv("XDG_RUNTIME_DIR")
    if (dir.isNullOrBlank()) return null
    // A set but missing directory counts as absent, so callers fall back to java.io.tmpdir.
    if (!Files.exists(Path.of(dir))) return null
    return dir
  }

  private fun stationAddressCommonTempdir(): UnixDomainSocketAddress {
    val (tempDirectory, userName) = baseDirectoryAndUserName
    return UnixDomainSocketAddress.of(Path.of(tempDirectory, "jb.station.$userName.sock"))
  }

  private fun stationAddressLinuxPreferred(): UnixDomainSocketAddress? {
    return linuxXdgRuntimeDir()?.let {
      // The name carries no user name, unlike the temp-directory socket name.
      UnixDomainSocketAddress.of(Path.of(it, "jb.station.sock"))
    }
  }
}
