/*
 * Delegates rendering to a wrapped MapRenderer; subclasses call super.render first, then change
 * the canvas that renderer filled.
 */
package com.github.braroza.xmarksthespot;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

public abstract class XRenderWrapper extends MapRenderer {
	protected MapRenderer wrap;
	
	public XRenderWrapper(Boolean isVirtual, MapRenderer target) {
		super(isVirtual);
		wrap = target;
	}
	
	@Override
	public void render(MapView map, MapCanvas canvas, Player player) {
		wrap.render(map, canvas, player);
	}

	public MapRenderer getRenderer() {
		return wrap;
	}

}
