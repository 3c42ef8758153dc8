// Stand-in for the Bukkit API: draws one layer of a map, on a canvas of its own per player when contextual, else on one canvas per map.
package org.bukkit.map;

import org.bukkit.entity.Player;

public abstract class MapRenderer {
	private final boolean contextual;

	public MapRenderer(boolean contextual) {
		this.contextual = contextual;
	}

	public boolean isContextual() {
		return contextual;
	}

	/** Called by the map when the renderer is added to it. */
	public void initialize(MapView map) {
	}

	public abstract void render(MapView map, MapCanvas canvas, Player player);
}
