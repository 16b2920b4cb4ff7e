/*
 * Forwards a protocol URI received from the station to the IDE's command-line processor. It
 * returns the processor's exit code and message as the response.
 */
package com.intellij.station.core.impl

import com.intellij.ide.CommandLineProcessor
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.services.IdeProtocolHandlerRequest
import com.intellij.station.comms.common.services.IdeProtocolHandlerResponse
import com.intellij.station.comms.common.services.IdeProtocolHandlerService
import com.intellij.station.core.services.StationRestServiceHandler

class IdeProtocolHandlerServiceHandler : StationRestServiceHandler<IdeProtocolHandlerRequest, IdeProtocolHandlerResponse> {
  override val metaInfo: ServiceMetaInfo<IdeProtocolHandlerRequest, IdeProtocolHandlerResponse> = IdeProtocolHandlerService

  /**
   * Only the exit code and the message of the processor's result are copied into the response.
   * Nothing is checked or changed in between.
   */
  override suspend fun handle(request: IdeProtocolHandlerRequest): IdeProtocolHandlerResponse =
    CommandLineProcessor.processProtocolCommand(request.uri).let { IdeProtocolHandlerResponse(it.exitCode(), it.message()) }
}
