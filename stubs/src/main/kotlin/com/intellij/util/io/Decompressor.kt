// Stand-in for the IDE host's archive extractor, handing on to commons-compress.
package com.intellij.util.io

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission

abstract class Decompressor {
  class Tar(private val archive: Path) : Decompressor() {
    private var prefix: String? = null

    /** Entries under this leading folder are extracted without it. */
    fun removePrefixPath(prefix: String): Tar = also { this.prefix = prefix.trim('/') }

    fun extract(target: Path) {
      // Every archive is read as a gzip-compressed tar here, whatever its name.
      TarArchiveInputStream(GzipCompressorInputStream(Files.newInputStream(archive).buffered())).use { tar ->
        while (true) {
          val entry = tar.nextEntry ?: break
          var name = entry.name.removePrefix("./").trimEnd('/')
          prefix?.let { if (name == it) name = "" else if (name.startsWith("$it/")) name = name.removePrefix("$it/") }
          if (name.isEmpty()) continue
          val file = target.resolve(name).normalize()
          require(file.startsWith(target)) { "Entry outside the target: ${entry.name}" }
          if (entry.isDirectory) {
            Files.createDirectories(file)
            continue
          }
          Files.createDirectories(file.parent)
          Files.copy(tar, file)
          // Only the owner's execute bit is taken from the entry's mode here, unlike the host's
          // extractor, which applies the entry's permission bits.
          if (entry.mode and "100".toInt(8) != 0) {
            Files.setPosixFilePermissions(file, Files.getPosixFilePermissions(file) + PosixFilePermission.OWNER_EXECUTE)
          }
        }
      }
    }
  }
}
