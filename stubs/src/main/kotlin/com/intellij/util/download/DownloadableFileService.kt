// Stand-in for the IDE host's file downloader: copies each file from its URL, a local file or a
// loopback address, into the target folder. A file that cannot be fetched is told and left out.
package com.intellij.util.download

import standin.host.Host
import java.io.File
import java.io.IOException
import java.net.URI

class DownloadableFileDescription(val downloadUrl: String, val defaultFileName: String)

class FileDownloader(private val files: List<DownloadableFileDescription>) {
  fun download(targetDir: File): List<Pair<File, DownloadableFileDescription>> = files.mapNotNull { description ->
    val target = File(targetDir, description.defaultFileName)
    try {
      URI(description.downloadUrl).toURL().openStream().use { input -> target.outputStream().use { input.copyTo(it) } }
    }
    catch (e: IOException) {
      Host.println("download of ${description.downloadUrl} failed: $e")
      return@mapNotNull null
    }
    Host.println("downloaded ${description.downloadUrl}")
    target to description
  }
}

class DownloadableFileService private constructor() {
  fun createFileDescription(downloadUrl: String, fileName: String): DownloadableFileDescription =
    DownloadableFileDescription(downloadUrl, fileName)

  fun createDownloader(fileDescriptions: List<DownloadableFileDescription>, presentableDownloadName: String): FileDownloader =
    FileDownloader(fileDescriptions)

  companion object {
    private val instance = DownloadableFileService()

    @JvmStatic fun getInstance(): DownloadableFileService = instance
  }
}
