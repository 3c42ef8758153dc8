/*
 * One-shot action that go runs during a render; caller stays null when the no-argument constructor
 * is used.
 */
package com.github.braroza.xmarksthespot;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapView;

public abstract class XRenderCallback {
	protected Xmarksthespot caller;
	public abstract void go(MapView map, MapCanvas canvas, Player p);
	XRenderCallback(Xmarksthespot caller) {
		this.caller = caller;
	}
	
	XRenderCallback() {
		caller = null;
	}
}
