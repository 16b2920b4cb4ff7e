package com.intellij.station.comms.common.utils

import com.intellij.station.comms.common.netty.client.StationServicesClientBase
import java.net.UnixDomainSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import org.jetbrains.annotations.VisibleForTesting

object StationConstants {
    val ideIdHeader: String = "X-Ide-Id"
    val idePidHeader: String = "X-Ide-Pid"
    val ideInstallPathHeader: String = "X-Ide-Install-Path"
    val ideFullVersionHeader: String = "X-Ide-Full-Version"
    val stationFailureHeader: String = "X-Station-Failure"
    val unknownEndpointValue: String = "no-endpoint"
    /**
     * Both flags read os.name once at object initialisation; a property changed later is not seen.
     */
    val isLinux: Boolean = System.getProperty("os.name").startsWith("linux", ignoreCase = true)
    val isMac: Boolean = System.getProperty("os.name").startsWith("mac", ignoreCase = true)

    /**
     * Calculates the socket address for communication with the Station application,
     * chosen from [stationAddress] and [additionalLinkAddress].
     *
     * @return The [UnixDomainSocketAddress] for the Station server.
     */
    val stationClientAddress: UnixDomainSocketAddress
        get() = StationServicesClientBase.chooseAddress(stationAddress, additionalLinkAddress)

    /**
     * Calculates the base socket address for station server connections.
     * On Linux, this returns a `jb.station.sock` file located in the
     * `XDG_RUNTIME_DIR` directory. For other operating systems, or when the
     * `XDG_RUNTIME_DIR` environment variable is not set or the directory does not exist,
     * it falls back to the `java.io.tmpdir` location.
     *
     * @return The [UnixDomainSocketAddress] for the Station server.
     */
    val stationAddress: UnixDomainSocketAddress
        get() = getStationAddressLinuxPreferred() ?: getStationAddressCommonTempdir()

    /**
     * Calculates an additional socket address, if needed.
     *
     * When [stationAddress] points to the Linux preferred location, this returns the
     * secondary address in the temporary directory that includes the user name.
     *
     * @return The additional address as a [UnixDomainSocketAddress], or `null` if the additional link is not needed.
     *
     * @see stationAddress
     */
    val additionalLinkAddress: UnixDomainSocketAddress?
        get() {
            // Only when the XDG location is in use does a second, per-user temp address exist;
            // otherwise stationAddress is already the temp address and a link would duplicate it.
            getStationAddressLinuxPreferred() ?: return null
            return getStationAddressCommonTempdir()
        }

    /**
     * Determines the base directory for station communication files (like sockets).
     *
     * The method prefers the `XDG_RUNTIME_DIR` environment variable on Linux. If it is not
     * available, it falls back to the system's temporary directory.
     *
     * @return The path to the directory as a string.
     */
    val ideBaseDirectory: String
        get() {
            // Unlike stationAddress, this returns the bare directory, with no socket file name
            // appended.
            return getLinuxXdgRuntimeDir() ?: System.getProperty("java.io.tmpdir")
        }

    @get:VisibleForTesting
    val baseDirectoryAndUserName: Pair<String, String>
        get() {
            val userNameRaw = System.getProperty("user.name")
            // A blank name or "?" would yield an unusable socket file name, so USER is tried, then
            // the literal "user"; e.g. user.name "?" with USER unset gives "jb.station.user.sock".
            val userName = if (userNameRaw == null || userNameRaw.isBlank() || userNameRaw == "?") {
                System.getenv("USER") ?: "user"
            }
            else userNameRaw

            val tempDirectory = System.getProperty("java.io.tmpdir")
            return Pair(tempDirectory, userName)
        }

    private fun getLinuxXdgRuntimeDir(): String? {
        if (!isLinux) {
            return null
        }
        val xdgRuntimeDir = System.getenv("XDG_RUNTIME_DIR")
        // The directory must exist, not just be named, or binding a socket inside it would fail; a
        // missing directory drops back to java.io.tmpdir.
        if (xdgRuntimeDir != null && xdgRuntimeDir.isNotBlank() && Files.exists(Path.of(xdgRuntimeDir))) {
            return xdgRuntimeDir
        }

        return null
    }

    private fun getStationAddressCommonTempdir(): UnixDomainSocketAddress {
        val (tempDirectory, userName) = baseDirectoryAndUserName
        // The user name is part of the file name because the temp directory may be shared between
        // users, unlike XDG_RUNTIME_DIR.
        return UnixDomainSocketAddress.of(Path.of(tempDirectory, "jb.station.${userName}.sock"))
    }

    private fun getStationAddressLinuxPreferred(): UnixDomainSocketAddress? {
        val xdgRuntimeDir = getLinuxXdgRuntimeDir()
        return xdgRuntimeDir?.let {
            // No user name here: XDG_RUNTIME_DIR is per-user already, so the fixed name
            // "jb.station.sock" cannot clash.
            UnixDomainSocketAddress.of(Path.of(xdgRuntimeDir, "jb.station.sock"))
        }
    }
}
