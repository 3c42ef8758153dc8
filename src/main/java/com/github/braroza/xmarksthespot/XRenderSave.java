/*
 * Shared, non-contextual renderer whose render pass only runs and drains its queued callbacks
 * against the shared canvas.
 */
package com.github.braroza.xmarksthespot;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapView;

public class XRenderSave extends XGlobalRenderer {
	XRenderSave() {
		super();
	}

	@Override
	public void render(MapView map, MapCanvas canvas, Player player) {
		this.handleAction(map, canvas, player);
	}
}
