/*
 * Persistent application-level setting, stored in other.xml under the CombinedRemdevState name,
 * holding one flag that defaults to false. Both welcome remdev actions read the flag when clicked,
 * to open Gateway instead of the Toolbox flow.
 */
package com.intellij.station.frontend.gateway.action

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage

@State(name = "CombinedRemdevState", storages = [Storage("other.xml")])
@Service(Service.Level.APP)
class CombinedRemdevState : BaseState(), PersistentStateComponent<CombinedRemdevState> {
  var isUseGatewayAsDefault by property(false)

  /**
   * Returns itself, so the platform saves this instance's own properties.
   */
  override fun getState(): CombinedRemdevState = this

  override fun loadState(state: CombinedRemdevState) {
    // Overwrites this instance's properties with the loaded values.
    copyFrom(state)
  }
}
