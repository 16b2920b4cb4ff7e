// Stand-in for the IDE host's build number: an optional product code and numeric components.
package com.intellij.openapi.util

class BuildNumber(val productCode: String, vararg val components: Int) : Comparable<BuildNumber> {
  fun asStringWithoutProductCode(): String = components.joinToString(".")

  fun asString(): String = if (productCode.isEmpty()) asStringWithoutProductCode() else "$productCode-${asStringWithoutProductCode()}"

  override fun compareTo(other: BuildNumber): Int {
    for (i in 0 until maxOf(components.size, other.components.size)) {
      val difference = components.getOrElse(i) { 0 } - other.components.getOrElse(i) { 0 }
      if (difference != 0) return difference
    }
    return 0
  }

  override fun equals(other: Any?): Boolean = other is BuildNumber && productCode == other.productCode && compareTo(other) == 0
  override fun hashCode(): Int = asString().hashCode()
  override fun toString(): String = asString()

  companion object {
    @JvmStatic
    fun fromString(version: String): BuildNumber? {
      val text = version.trim()
      val code = text.substringBefore('-', "")
      // A SNAPSHOT part gives null here, whereas the IDE's BuildNumber reads it as the highest
      // value.
      val numbers = text.substringAfter('-').split('.').map { it.toIntOrNull() ?: return null }
      return BuildNumber(code, *numbers.toIntArray())
    }
  }
}
