/*
 * Exposes this module's icons as static constants, each loaded once at class initialization
 * through the platform IconManager.
 */
package com.intellij.station.backend.split.icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class StationBackendSplitIcons {
  public static final @NotNull Icon IdeUpdate = load("icons/ideUpdate.svg", -1554960346, 0);

  /**
   * Resolves the resource path with this class's class loader and passes cacheKey and flags
   * through unchanged.
   */
  private static @NotNull Icon load(@NotNull String path, int cacheKey, int flags) {
    return IconManager.getInstance().loadRasterizedIcon(path, StationBackendSplitIcons.class.getClassLoader(), cacheKey, flags);
  }
}
