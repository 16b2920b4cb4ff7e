/*
 * Describes a byte-array service by its endpoint and version, with NoopCodec as its codec.
 */
package com.intellij.station.comms.common.api

data class BinaryServiceMetaInfo(
  override val endpoint: String,
  override val version: String,
) : ServiceMetaInfo<ByteArray, ByteArray> {
  override val codec: Codec<ByteArray, ByteArray> get() = NoopCodec
}
