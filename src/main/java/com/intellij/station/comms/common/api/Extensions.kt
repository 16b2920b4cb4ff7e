/*
 * Helpers for building service URIs and adapting serialization formats to binary.
 */
@file:JvmName("ExtensionsKt")

package com.intellij.station.comms.common.api

import kotlinx.serialization.BinaryFormat
import kotlinx.serialization.SerialFormat
import kotlinx.serialization.StringFormat

fun uriString(protocol: String, metaInfo: ServiceMetaInfo<*, *>): String = "$protocol://remote${metaInfo.endpoint}"

/**
 * Binary formats pass through unchanged, string formats are wrapped, and any other format throws
 * IllegalStateException.
 */
fun SerialFormat.asBinary(): BinaryFormat {
	return when (this) {
		is BinaryFormat -> this
		is StringFormat -> StringBinaryFormat(this)
		else -> error("Unsupported format: $this")
	}
}
