package com.intellij.station.frontend.split

import com.intellij.openapi.diagnostic.logger

/**
 * Shared by all handler closures in this package, so their log lines go under the
 * ToolboxLinkHandler category.
 */
internal val logger = logger<ToolboxLinkHandler>()
