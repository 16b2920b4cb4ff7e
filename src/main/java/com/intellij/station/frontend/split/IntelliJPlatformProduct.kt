/*
 * Product codes of IntelliJ platform IDEs mapped to display names. fromProductCode scans the
 * entries in declaration order and returns the first exact, case-sensitive match.
 */
package com.intellij.station.frontend.split

/**
 * IDEs of the IntelliJ platform by product code; ideName titles the connect dialog.
 */
enum class IntelliJPlatformProduct(val productCode: String, val ideName: String) {
  IDEA_ULTIMATE("IU", "IntelliJ IDEA Ultimate"),
  IDEA_COMMUNITY("IC", "IntelliJ IDEA Community Edition"),
  PYCHARM_PROFESSIONAL("PY", "PyCharm Professional"),
  PYCHARM_COMMUNITY("PC", "PyCharm Community Edition"),
  WEBSTORM("WS", "WebStorm"),
  PHPSTORM("PS", "PhpStorm"),
  GOLAND("GO", "GoLand"),
  CLION("CL", "CLion"),
  RIDER("RD", "Rider"),
  RUBYMINE("RM", "RubyMine"),
  RUSTROVER("RR", "RustRover"),
  DATAGRIP("DB", "DataGrip");

  companion object {
    /**
     * Null for any code not listed, for example "ic" in lower case or "XX".
     */
    fun fromProductCode(productCode: String): IntelliJPlatformProduct? = entries.find { it.productCode == productCode }
  }
}
