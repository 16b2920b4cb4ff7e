package com.intellij.station.frontend.split

import com.intellij.openapi.components.service
import com.intellij.station.core.services.IdeStationServicesClient
import com.jetbrains.thinclient.comms.ConnectionProgressWindow
import com.jetbrains.thinclient.link.ConnectionFlowArguments
import com.jetbrains.thinclient.link.LinkConnectionFlow

/**
 * Connects the client through the station for a Toolbox link: the link handler asks the station
 * for the connection link, and its connect dialog is the client's progress window.
 */
internal class ToolboxConnectionFlow(private val args: ConnectionFlowArguments) : LinkConnectionFlow {
  override fun start(): ConnectionProgressWindow {
    // Throws IllegalStateException when the URL is not a Toolbox link.
    val link = ToolboxLink.parse(args.url) ?: error("Not a Toolbox link: ${args.url}")
    // The local user name comes from the user.name system property.
    val linkHandler = ToolboxLinkHandler.create(IdeStationServicesClient.getInstance(), link, System.getProperty("user.name"))
    // Stored application-wide so other code in this client can reach the handler; a second start
    // replaces it.
    service<ToolboxConnectionHolder>().linkHandler = linkHandler
    return linkHandler.progressHandler.getOrCreateConnectDialog().asConnectionProgress()
  }
}
