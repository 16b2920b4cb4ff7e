package com.intellij.station.frontend.split

/**
 * Severity of a shown status, from least to most severe.
 */
enum class StatusType {
  /**
   * The dialog maps these values to a spinner, a warning icon and an error icon.
   */
  Progress,
  Error,
  FatalError,
}
