/*
 * Serializable image: raw bytes tagged as SVG or PNG.
 */
package com.intellij.station.comms.common.utils

import kotlinx.serialization.Serializable

@Serializable
enum class ImageType { SVG, PNG }

@Serializable
class Image(val data: ByteArray, val type: ImageType)
