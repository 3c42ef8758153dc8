/*
 * Base for renderers, contextual in Bukkit when built with true, that keep one callback queue per
 * player. Subclasses supply the lookup through getHandler and getAllHandlers. Player-specific
 * calls reach that player's queue and do nothing for an unknown player. The plain RenderCallbacks
 * calls fan out to every queue, so requestAction queues the same callback object once per player.
 */
package com.github.braroza.xmarksthespot;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

public abstract class XPersonalRenderer extends MapRenderer implements RenderCallbacks, PersonalRenderCallbacks {
	public XPersonalRenderer() {
		this(true);
	}
	
	public XPersonalRenderer(boolean isVirtual) {
		super(isVirtual);
	}
	
	//for PersonalRenderCallbacks
	public void requestPlayerAction(Player p, XRenderCallback req) {
		RenderCallbacks r = getHandler(p);
		if(r == null) return;
		else r.requestAction(req);
	}

	public void cancelPlayerAction(Player p, XRenderCallback req) {
		RenderCallbacks r = getHandler(p);
		if(r == null) return;
		else r.cancelAction(req);
	}

	public void clearPlayerActions(Player p) {
		RenderCallbacks r = getHandler(p);
		if(r == null) return;
		else r.clearActions();
	}	
	
	/**
	 * T is inferred at the call site without a check, so the handler found must really have the
	 * type the caller expects.
	 */
	protected abstract <T extends RenderCallbacks> T getHandler(Player p);
	
	protected abstract Iterable<? extends RenderCallbacks> getAllHandlers();
	
	//RenderCallbacks methods
	public void handleAction(MapView map, MapCanvas canvas, Player player) {
		RenderCallbacks r = getHandler(player);
		if(r != null) r.handleAction(map, canvas, player);
	}
	
	public void handleAction(MapView map, MapCanvas canvas, Player player, RenderCallbacks r) {
		r.handleAction(map, canvas, player);
		//r must not be null
	}
	
	public void requestAction(XRenderCallback req) {
		for(RenderCallbacks r: getAllHandlers())
			r.requestAction(req);
	}
	
	public void cancelAction(XRenderCallback req) {
		for(RenderCallbacks r: getAllHandlers())
			r.cancelAction(req);
	}
	
	public void clearActions() {
		for(RenderCallbacks r: getAllHandlers())
			r.clearActions();
	}
	
	public abstract void render(MapView map, MapCanvas canvas, Player player);

}
