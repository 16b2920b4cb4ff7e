package com.intellij.station.frontend.action

import com.intellij.openapi.diagnostic.Logger

/**
 * One file-level logger shared by the whole file, tagged with the ToolboxWelcomeRemdevService
 * class.
 */
private val logger = Logger.getInstance(ToolboxWelcomeRemdevService::class.java)
