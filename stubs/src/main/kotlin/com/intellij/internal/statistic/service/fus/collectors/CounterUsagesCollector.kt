// Stand-in for the IDE host's counter usage collector: the base of a registered event group.
package com.intellij.internal.statistic.service.fus.collectors

import com.intellij.internal.statistic.eventLog.EventLogGroup

abstract class CounterUsagesCollector {
  abstract fun getGroup(): EventLogGroup
}
