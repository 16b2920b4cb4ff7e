/*
 * Supplies the Netty connector provider for IDE-side connections, giving each REST connection a
 * client handler built from the IDE id held by the host application.
 */
package com.intellij.station.core.connection

import com.intellij.station.comms.common.netty.client.NettyConnectorProvider
import com.intellij.station.comms.common.netty.rest.IdeRestClientHandler
import com.intellij.station.comms.common.netty.rest.RestClientHandler
import com.intellij.station.core.IdeServicesHostApplication

object IdeConnectorProvider : NettyConnectorProvider() {
    override fun getRestHandler(): RestClientHandler {
        return IdeRestClientHandler(IdeServicesHostApplication.ideId)
    }
}
