/*
 * Ties the tool-install request and response types to their kotlinx serializers and to the
 * endpoint path they travel on.
 */
package com.intellij.station.comms.common.toolinstall

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo

object ToolInstallMetaInfo : KotlinServiceMetaInfo<ToolInstallRequest, ToolInstallResponse>(
  ToolInstallRequest.serializer(),
  ToolInstallResponse.serializer()
) {
  override val endpoint: String = "/toolInstall"
}
