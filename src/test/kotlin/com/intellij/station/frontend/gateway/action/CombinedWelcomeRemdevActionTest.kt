/*
 * Tests CombinedWelcomeRemdevAction, CombinedWelcomeRemdevProjectViewAction and
 * ToolboxExclusiveActionGroup. Registry keys hide or show them, and the combined action carries
 * four inline children. Performing it either opens the promo popup or opens Gateway, depending on
 * the default held by CombinedRemdevState and toggled by the fourth child. The test checks popups
 * through Host.popups and the Gateway path through lines printed to System.out. Registry,
 * PropertiesComponent and service state set here are not put back.
 */
package com.intellij.station.frontend.gateway.action

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.util.BuildNumber
import com.intellij.openapi.util.registry.Registry
import com.intellij.station.core.toolbox.ToolboxStatus
import com.intellij.station.frontend.action.ToolboxWelcomeRemdevService
import com.intellij.station.frontend.setStatus
import com.intellij.station.frontend.useTempHomeAndPlugin
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.host.Host
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class CombinedWelcomeRemdevActionTest {
  private fun event() = AnActionEvent(null, null)

  /**
   * update fills the event's presentation, which is returned for checks.
   */
  private fun update(action: AnAction): Presentation = event().also { action.update(it) }.presentation

  /**
   * Captures everything printed while block runs; System.out is restored even if block throws.
   */
  private fun printed(block: () -> Unit): String {
    val out = System.out
    val buffer = ByteArrayOutputStream()
    System.setOut(PrintStream(buffer, true))
    try { block() } finally { System.setOut(out) }
    return buffer.toString()
  }

  @Test
  fun `the combined entry is hidden when off, opens Gateway as default, else the promo popup or a connection`() {
    useTempHomeAndPlugin()
    val combined = CombinedWelcomeRemdevAction()
    val group = CombinedWelcomeRemdevProjectViewAction()
    val exclusive = ToolboxExclusiveActionGroup()
    Registry.get("station.enable.welcome.screen.promo").setValue("false")
    assertFalse(update(combined).isVisible || update(group).isVisible || update(exclusive).isVisible)

    Registry.get("station.enable.welcome.screen.promo").setValue("true")
    // With the promo on, the combined entry carries its inline children in its presentation's
    // INLINE_ACTIONS property.
    val inline = update(combined).getClientProperty(ActionUtil.INLINE_ACTIONS)!!
    val kinds = listOf(OpenToolboxAction::class, OpenGatewayAction::class, Separator::class, ToggleDefaultAction::class)
    assertEquals(kinds, inline.map { it::class })
    assertEquals(kinds, group.getChildren(null).map { it::class })
    assertTrue(update(group).isPerformGroup && update(exclusive).isVisible)

    // With the station app as default, performing the combined entry opens the promo popup.
    combined.actionPerformed(event())
    assertEquals(1, Host.popups.size)

    // Index 3 is the ToggleDefaultAction, as asserted above; it makes Gateway the default.
    inline[3].actionPerformed(event())
    assertTrue(service<CombinedRemdevState>().isUseGatewayAsDefault)
    val lines = printed { combined.actionPerformed(event()); group.actionPerformed(event()) }
    // Both the combined entry and the group now print the opening line, one each.
    assertEquals(2, lines.lines().count { it.startsWith("[ide] opening Gateway") })
    // No new popup opened on the Gateway path.
    assertEquals(1, Host.popups.size)

    assertTrue(update(OpenGatewayAction()).isVisible)
    Registry.get("jetbrainsd.new.connection.flow.enabled").setValue("true")
    // The new connection flow hides OpenGatewayAction.
    assertFalse(update(OpenGatewayAction()).isVisible)

    // the station app as default again: with the promo used and an up-to-date app, no popup is needed
    inline[3].actionPerformed(event())
    // Toggling again made the station app the default.
    PropertiesComponent.getInstance().setValue("toolbox.promo.remotedev.used", true)
    setStatus(ToolboxStatus.Installed(BuildNumber("", 3, 2), isUpToDate = true, isRunning = true))
    group.actionPerformed(event())
    // Performing the group opens no second popup.
    assertEquals(1, Host.popups.size)
    assertTrue(service<ToolboxWelcomeRemdevService>().isRunning.value)
  }
}
