/*
 * Supplies a ToolboxConnectionFlow for URLs that isToolboxLink accepts and declines all other
 * URLs.
 */
package com.intellij.station.frontend.split

import com.jetbrains.thinclient.link.ConnectionFlowArguments
import com.jetbrains.thinclient.link.LinkConnectionFlow
import com.jetbrains.thinclient.link.LinkConnectionFlowHandler

class ToolboxConnectionFlowHandler : LinkConnectionFlowHandler {
  override fun createFlow(url: ConnectionFlowArguments): LinkConnectionFlow? {
    if (isToolboxLink(url.url)) {
      return ToolboxConnectionFlow(url)
    }
    // Returning null declines the link.
    return null
  }
}
