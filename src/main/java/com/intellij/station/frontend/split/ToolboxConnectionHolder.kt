package com.intellij.station.frontend.split

import com.intellij.openapi.components.Service

/**
 * Holds the link handler of the Toolbox connection this client was started with; null when the
 * client was not started from a Toolbox link.
 */
@Service(Service.Level.APP)
internal class ToolboxConnectionHolder {
  /**
   * Set by ToolboxConnectionFlow.start; each later start overwrites it.
   */
  var linkHandler: ToolboxLinkHandler? = null
}
