// Stand-in for the IDE host's persisted components: the host keeps their state for the run, it
// writes no file.
package com.intellij.openapi.components

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

@Target(AnnotationTarget.CLASS)
annotation class State(val name: String, val storages: Array<Storage> = [])

@Target()
annotation class Storage(val value: String = "")

interface PersistentStateComponent<T : Any> {
  fun getState(): T?
  fun loadState(state: T)
}

/** Values of the state's properties by property name; an unset property has its default. */
abstract class BaseState {
  private val values = HashMap<String, Any?>()

  protected fun property(defaultValue: Boolean): ReadWriteProperty<BaseState, Boolean> = object : ReadWriteProperty<BaseState, Boolean> {
    override fun getValue(thisRef: BaseState, property: KProperty<*>): Boolean = values[property.name] as Boolean? ?: defaultValue

    override fun setValue(thisRef: BaseState, property: KProperty<*>, value: Boolean) {
      values[property.name] = value
    }
  }

  fun copyFrom(state: BaseState) {
    values.clear()
    values.putAll(state.values)
  }
}
