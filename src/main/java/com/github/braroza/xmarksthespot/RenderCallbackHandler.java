/*
 * Keeps an ordered queue of one-shot render callbacks and drains it each time handleAction runs.
 */
package com.github.braroza.xmarksthespot;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapView;

public class RenderCallbackHandler implements RenderCallbacks {
	protected List<XRenderCallback> actions;
	
	public RenderCallbackHandler() {
		actions = new ArrayList<XRenderCallback>();
	}
	
	/**
	 * If a callback throws, count already includes it, so it and the callbacks before it are
	 * removed while later ones stay queued. With [a, b, c] and b failing, only c remains.
	 */
	@Override
	public void handleAction(MapView map, MapCanvas canvas, Player player) {
		//handle the actions in the queue and then remove the ones that were run.
		int count = 0;
		try {
			for(XRenderCallback action : actions) {
				count++;
				action.go(map, canvas, player);
			}
		} finally {
			actions.subList(0, count).clear();
		}
	}
	
	@Override
	public void requestAction(XRenderCallback req) {
		actions.add(req);
	}
	
	/**
	 * ArrayList.remove drops only the first equal entry, so a callback queued twice stays queued
	 * once.
	 */
	@Override
	public void cancelAction(XRenderCallback req) {
		actions.remove(req);
	}
	
	@Override
	public void clearActions() {
		actions.clear();
	}
	
}
