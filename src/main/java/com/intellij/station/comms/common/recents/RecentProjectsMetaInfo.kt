/*
 * Singleton tying the recent-projects request and response serializers to a single endpoint path.
 */
package com.intellij.station.comms.common.recents

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo

/**
 * Serializers are passed in the same order as the type arguments: request first, then response.
 */
object RecentProjectsMetaInfo : KotlinServiceMetaInfo<RecentProjectsRequest, RecentProjectsResponse>(
  RecentProjectsRequest.serializer(),
  RecentProjectsResponse.serializer()
) {
  override val endpoint: String = "/recentProjects"
}
