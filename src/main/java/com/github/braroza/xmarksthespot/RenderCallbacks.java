/*
 * Contract for queueing render callbacks and running them against a map, canvas and player during
 * a render pass.
 */
package com.github.braroza.xmarksthespot;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapView;

public interface RenderCallbacks {
	void handleAction(MapView map, MapCanvas canvas, Player player);
	void requestAction(XRenderCallback req);
	void cancelAction(XRenderCallback req);
	void clearActions();
}
