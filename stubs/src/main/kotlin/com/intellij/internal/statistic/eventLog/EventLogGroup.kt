// Stand-in for the IDE host's usage statistics: logging an event prints it and keeps it in its group.
package com.intellij.internal.statistic.eventLog

import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.EventPair
import standin.host.Host
import java.util.concurrent.CopyOnWriteArrayList

class EventLogGroup(val id: String, val version: Int) {
  /** Events logged so far, as "event field=value ...". */
  val loggedEvents: MutableList<String> = CopyOnWriteArrayList()

  internal fun log(eventId: String, pairs: List<EventPair<*>>) {
    val line = (listOf(eventId) + pairs.map { "${it.field.name}=${it.value}" }).joinToString(" ")
    loggedEvents.add(line)
    Host.println("usage $id: $line")
  }

  fun registerEvent(eventId: String): EventId = EventId(this, eventId)
  fun <T> registerEvent(eventId: String, field: EventField<T>): EventId1<T> = EventId1(this, eventId, field)
  fun <T1, T2> registerEvent(eventId: String, field1: EventField<T1>, field2: EventField<T2>): EventId2<T1, T2> =
    EventId2(this, eventId, field1, field2)
  /**
   * The fields are ignored here; in IntelliJ they make up the event's registered scheme.
   */
  fun registerVarargEvent(eventId: String, vararg fields: EventField<*>): VarargEventId = VarargEventId(this, eventId)
}

class EventId(private val group: EventLogGroup, private val eventId: String) {
  fun log() = group.log(eventId, emptyList())
}

class EventId1<T>(private val group: EventLogGroup, private val eventId: String, private val field: EventField<T>) {
  fun log(value: T) = group.log(eventId, listOf(field with value))
}

class EventId2<T1, T2>(private val group: EventLogGroup, private val eventId: String,
                       private val field1: EventField<T1>, private val field2: EventField<T2>) {
  fun log(value1: T1, value2: T2) = group.log(eventId, listOf(field1 with value1, field2 with value2))
}

class VarargEventId(private val group: EventLogGroup, private val eventId: String) {
  fun log(vararg pairs: EventPair<*>) = group.log(eventId, pairs.toList())
}
