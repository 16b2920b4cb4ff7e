/*
 * Binds the protocol-handler request and response types, through their generated kotlinx
 * serializers passed in that order, to one fixed endpoint path.
 */
package com.intellij.station.comms.common.services

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo

object IdeProtocolHandlerService : KotlinServiceMetaInfo<IdeProtocolHandlerRequest, IdeProtocolHandlerResponse>(
    IdeProtocolHandlerRequest.serializer(),
    IdeProtocolHandlerResponse.serializer()
) {
    /**
     * The getter returns a constant, so every read yields the same path.
     */
    override val endpoint: String
        get() = "/protocolHandler"
}
