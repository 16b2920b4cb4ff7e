// Stand-in for the build's station dependency lookup. The download link is a setting, the system
// property station.download.url (a local file or loopback folder URL; by default the folder
// download/ in the plug-in folder); the build number is the property station.build.number.
package com.intellij.platform.commercial.dependencies

import org.jetbrains.intellij.build.dependencies.BuildDependenciesCommunityRoot
import java.nio.file.Path

object StationDependenciesDownloader {
  @JvmStatic
  fun getToolboxBuildNumber(communityRoot: BuildDependenciesCommunityRoot): String =
    System.getProperty("station.build.number") ?: error("station.build.number is not set")

  @JvmStatic
  fun getDownloadFileName(version: String): String = "station-$version.tar.gz"

  @JvmStatic
  fun getDownloadLink(fileName: String): String =
    (System.getProperty("station.download.url") ?: defaultDownloadFolder()).trimEnd('/') + "/" + fileName

  private fun defaultDownloadFolder(): String =
    Path.of(System.getProperty("idea.plugin.path", "target/plugin"), "download").toAbsolutePath().toUri().toString()
}
