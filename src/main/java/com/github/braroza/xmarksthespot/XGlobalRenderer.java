/*
 * Base for renderers that pass false to MapRenderer, so Bukkit treats them as not contextual and
 * one canvas serves every player. All callback queueing goes to a single shared
 * RenderCallbackHandler, which subclasses drain from render.
 */
package com.github.braroza.xmarksthespot;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

public abstract class XGlobalRenderer extends MapRenderer implements RenderCallbacks {
	protected RenderCallbackHandler handler;
	
	public XGlobalRenderer() {
		super(false);
		handler = new RenderCallbackHandler();
	}
	
	@Override
	public abstract void render(MapView map, MapCanvas canvas, Player player);

	public void handleAction(MapView map, MapCanvas canvas, Player player) {
		handler.handleAction(map, canvas, player);
	}

	public void requestAction(XRenderCallback req) {
		handler.requestAction(req);
	}

	public void cancelAction(XRenderCallback req) {
		handler.cancelAction(req);
	}

	public void clearActions() {
		handler.clearActions();
	}

}
