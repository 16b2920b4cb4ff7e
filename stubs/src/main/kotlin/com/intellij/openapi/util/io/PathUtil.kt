// Stand-in for the IDE host's path helper.
package com.intellij.openapi.util.io

import java.nio.file.InvalidPathException
import java.nio.file.Path

fun String.toNioPathOrNull(): Path? = try { Path.of(this) } catch (_: InvalidPathException) { null }
