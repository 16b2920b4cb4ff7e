/*
 * Tracks, at application level, whether Toolbox is installed, up to date and running, and
 * publishes the result as state flows. It also stores two user flags in PropertiesComponent: an
 * installation attempt and a dismissed promo placeholder. scheduleUpdateToolboxStatus checks the
 * edition and registry gates, then launches updateToolboxStatusSafe on the injected scope. That
 * method queries ToolboxDiscovery and publishes Installed, NotInstalled or Unsupported.
 * wasToolboxOpenedViaLink reads whatever status was last published, so it can be true only after
 * an update has produced an up-to-date Installed value.
 */
package com.intellij.station.core.toolbox

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.PlatformUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.jetbrains.annotations.ApiStatus

private val LOG = logger<ToolboxStatusService>()

@Service(Service.Level.APP)
@ApiStatus.Internal
class ToolboxStatusService(val coroutineScope: CoroutineScope) {
  // Holds NotYetComputed until the first update finishes, and only the update methods in this
  // class write it.
  private val _toolboxStatus = MutableStateFlow<ToolboxStatus>(ToolboxStatus.NotYetComputed)
  val toolboxStatus: StateFlow<ToolboxStatus> = _toolboxStatus

  // Internal, so code in the same module can set it, while outside callers see only the read-only
  // toolboxInstalling.
  internal val _toolboxInstalling = MutableStateFlow<Boolean>(false)
  val toolboxInstalling: StateFlow<Boolean> = _toolboxInstalling

  companion object {
    fun getInstance(): ToolboxStatusService = service()
  }

  fun rememberAboutInstallationAttempt() {
    PropertiesComponent.getInstance().setValue("toolbox.installation.attempt", true)
  }

  fun rememberToolboxPromoPlaceholderDismissed() {
    PropertiesComponent.getInstance().setValue("toolbox.promo.placeholder.dismissed", true)
  }

  // Resets both flags, so a previously dismissed promo placeholder also counts as not dismissed
  // again.
  fun forgetAboutInstallationAttempt() {
    PropertiesComponent.getInstance().setValue("toolbox.installation.attempt", false)
    PropertiesComponent.getInstance().setValue("toolbox.promo.placeholder.dismissed", false)
  }

  // All three conditions must hold. For example, a remembered click while the status is still
  // NotYetComputed returns false.
  fun wasToolboxOpenedViaLink(): Boolean {
    val registryKeyEnabled = Registry.`is`("gateway.ssh.welcome.screen.toolbox.promo.enabled", false)
    val userHadClickedOnOpenToolboxLink = PropertiesComponent.getInstance().getBoolean("toolbox.installation.attempt", false)

    val isUpToDateToolboxInstallationConfirmed = (toolboxStatus.value as? ToolboxStatus.Installed)?.isUpToDate == true
    LOG.debug("Previous toolbox opening data: registry key enabled: $registryKeyEnabled, " +
              "user had clicked on 'open' link: $userHadClickedOnOpenToolboxLink, " +
              "is up to date toolbox installed: $isUpToDateToolboxInstallationConfirmed")
    return registryKeyEnabled &&
           userHadClickedOnOpenToolboxLink &&
           isUpToDateToolboxInstallationConfirmed
  }

  fun wasToolboxPromoPlaceholderDismissed(): Boolean {
    return PropertiesComponent.getInstance().getBoolean("toolbox.promo.placeholder.dismissed", false)
  }

  fun scheduleUpdateToolboxStatus() {
    if (!PlatformUtils.isCommercialEdition()) return

    // When the new connection flow is enabled, no update runs, whatever the promo keys say.
    if (Registry.`is`("jetbrainsd.new.connection.flow.enabled", false)) return // "old" code only
    // Any one of the three promo keys being enabled is enough to continue.
    if (!Registry.`is`("gateway.ssh.welcome.screen.toolbox.promo.enabled", false)
        && !Registry.`is`("gateway.welcome.screen.toolbox.promo.enabled", false)
        && !Registry.`is`("station.enable.welcome.screen.promo", false)) return

    coroutineScope.launch {
      updateToolboxStatusSafe()
    }
  }

  // Only IllegalArgumentException is caught and mapped to Unsupported, so any other exception
  // reaches the coroutine scope and leaves the status unchanged.
  suspend fun updateToolboxStatusSafe() {
    try {
      updateToolboxStatusUnsafe()
    }
    catch(exception : IllegalArgumentException) {
      LOG.warn("Failed to update toolbox status. Unsatisfied requirement: ", exception)
      _toolboxStatus.value = ToolboxStatus.Unsupported
    }
  }

  private suspend fun updateToolboxStatusUnsafe() {
    val installedToolboxBuildNumber = ToolboxDiscovery.getInstalledBuild()
    val runningToolboxProcesses = ToolboxDiscovery.listRunningToolboxProcesses()
    // Only the second element of the returned pair is used, as the version the installed build is
    // compared against.
    val installerVersion = ToolboxDiscovery.findOrDownloadFreshToolboxInstaller(false).second

    LOG.debug("Toolbox discovery status: existing toolbox build $installedToolboxBuildNumber, running processes ${runningToolboxProcesses.size}," +
                             "installer version $installerVersion")

    _toolboxStatus.value = if (installedToolboxBuildNumber != null) {
      // installed build counts as up to date when it is not older than the installer
      val isUpToDate = installedToolboxBuildNumber >= installerVersion
      val isRunning = runningToolboxProcesses.isNotEmpty()

      LOG.debug("Toolbox is installed: up to date: $isUpToDate, is running: $isRunning")
      ToolboxStatus.Installed(installedToolboxBuildNumber, isUpToDate = isUpToDate, isRunning = isRunning)
    }
    else {
      // Running processes without a detected build are only logged, and the status still becomes
      // NotInstalled.
      if (runningToolboxProcesses.isNotEmpty()) {
        LOG.debug("Toolbox discovery is unsure about installed version. Falling back to `not installed`")
      }

      ToolboxStatus.NotInstalled
    }
  }
}
