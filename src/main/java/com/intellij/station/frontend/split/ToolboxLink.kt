package com.intellij.station.frontend.split

import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder

/**
 * A link to a remote environment the station manages, with the same fields as a recent project's
 * connection data plus the product code of the IDE. Its URL form is
 * `toolbox://link?pluginId=...&environmentId=...&targetIde=...&productCode=...`.
 */
data class ToolboxLink(
  val pluginId: String,
  val environmentId: String,
  val targetIde: String,
  val productCode: String,
) {
  companion object {
    /**
     * Returns null for any other URL, or when one of the four fields is missing or empty.
     */
    fun parse(url: String): ToolboxLink? {
      // A malformed URL makes URI throw, and that becomes null instead of an exception.
      val uri = try { URI(url) } catch (_: URISyntaxException) { return null }
      if (uri.scheme != "toolbox" || uri.host != "link") return null
      // Empty segments from "&&" or a trailing "&" are dropped. For a repeated key, associate
      // keeps the last value.
      val fields = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        // Key and value are decoded separately, so "a%3Db=c" gives the key "a=b". A segment with
        // no '=' gets an empty value and later fails the empty check.
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
      }
      return ToolboxLink(
        fields["pluginId"]?.ifEmpty { null } ?: return null,
        fields["environmentId"]?.ifEmpty { null } ?: return null,
        fields["targetIde"]?.ifEmpty { null } ?: return null,
        fields["productCode"]?.ifEmpty { null } ?: return null,
      )
    }
  }
}

fun isToolboxLink(url: String): Boolean = ToolboxLink.parse(url) != null
