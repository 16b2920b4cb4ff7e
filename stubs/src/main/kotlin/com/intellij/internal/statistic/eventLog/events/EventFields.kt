// Stand-in for the IDE host's usage-statistics fields: a named field and its value.
package com.intellij.internal.statistic.eventLog.events

class EventField<T>(val name: String) {
  infix fun with(value: T): EventPair<T> = EventPair(this, value)
}

class EventPair<T>(val field: EventField<T>, val value: T)

object EventFields {
  /**
   * Values stay unrounded here; IntelliJ rounds them to a power of two.
   */
  @JvmStatic fun RoundedInt(name: String): EventField<Int> = EventField(name)
  @JvmStatic fun Boolean(name: String): EventField<Boolean> = EventField(name)
  inline fun <reified T : Enum<T>> Enum(name: String): EventField<T> = EventField(name)
  @JvmField val DurationMs: EventField<Long> = EventField("duration_ms")
}
