// Stand-in for the IDE host's file downloader: copies each file from its URL, a local file or a
// loopback address, into the target folder.
package com.intellij.util.download

import java.io.File
import java.net.URI

class DownloadableFileDescription(val downloadUrl: String, val defaultFileName: String)

class FileDownloader(private val files: List<DownloadableFileDescription>) {
  fun download(targetDir: File): List<Pair<File, DownloadableFileDescription>> = files.map { description ->
    val target = File(targetDir, description.defaultFileName)
    URI(description.downloadUrl).toURL().openStream().use { input -> target.outputStream().use { input.copyTo(it) } }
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
