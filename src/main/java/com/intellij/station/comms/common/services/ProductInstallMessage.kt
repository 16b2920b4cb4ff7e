/*
 * Request and response messages for checking whether a product is installed and for starting an
 * install, sealed so kotlinx.serialization encodes them polymorphically with each SerialName as
 * the type discriminator.
 */
package com.intellij.station.comms.common.services

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface ProductInstallMessage {
  @Serializable
  @SerialName("InstallerRequest.ProductCheck")
  data class ProductCheckRequest(val productId: String) : ProductInstallMessage

  @Serializable
  @SerialName("InstallerResponse.ProductCheck")
  data class ProductCheckResponse(val installed: Boolean, val version: String?, val buildNumber: String?) : ProductInstallMessage

  /**
   * Not a message itself; it travels nested inside InstallRequest as the window rectangle and so
   * carries no SerialName.
   */
  @Serializable
  data class Bounds(val x: Int, val y: Int, val width: Int, val height: Int)

  @Serializable
  @SerialName("InstallerRequest.Install")
  data class InstallRequest(
    val productId: String,
    val version: String?,
    val buildNumber: String?,
    val openTool: Boolean,
    val windowPos: Bounds,
  ) : ProductInstallMessage

  /**
   * Reason defaults to null, so input that omits it still decodes.
   */
  @Serializable
  @SerialName("InstallerResponse.Install")
  data class InstallResponse(val started: Boolean, val reason: String? = null): ProductInstallMessage
}
