/*
 * Holds SVG icon constants, each loaded once at class initialization by passing its resource path,
 * cache key and flags to the platform icon manager.
 */
package com.intellij.station.frontend.icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class StationFrontendIcons {

	@NotNull
	public static final Icon PopupBackgroundGrad = load("icons/popupBackgroundGrad.svg", -217535412, 2);
	@NotNull
	public static final Icon Toolbox = load("icons/toolbox.svg", 1988239260, 2);
	@NotNull
	public static final Icon Toolbox_logo_large = load("icons/toolbox_logo_large.svg", 227159111, 0);
	@NotNull
	public static final Icon ToolboxWelcome = load("icons/toolboxWelcome.svg", 158758509, 2);

	@NotNull
	private static Icon load(@NotNull String path, int cacheKey, int flags) {
		// This class's own class loader resolves the relative icon paths against the resources
		// packaged with it.
		return IconManager.getInstance().loadRasterizedIcon(path, StationFrontendIcons.class.getClassLoader(), cacheKey, flags);
	}
}
