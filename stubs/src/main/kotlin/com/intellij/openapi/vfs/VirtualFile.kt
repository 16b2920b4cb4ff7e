// Stand-in for the IDE host's virtual file: a path.
package com.intellij.openapi.vfs

import java.nio.file.Path

class VirtualFile(val path: Path) {
  override fun toString(): String = path.toString()
}
