package com.intellij.station.comms.common.services.remoteDev

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo

/**
 * Websocket through which a thin client asks the station for its connection link and hears of
 * problems with it.
 */
object ClientRemoteConnectionService : KotlinServiceMetaInfo<ClientToToolboxMessage, ToolboxToClientMessage>(
  ClientToToolboxMessage.serializer(),
  ToolboxToClientMessage.serializer(),
) {
  /**
   * Both sides must use this exact path. Messages flow client-to-toolbox as requests.
   */
  override val endpoint: String = "/remoteDev/connection"
}
