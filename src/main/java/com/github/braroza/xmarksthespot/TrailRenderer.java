/*
 * Draws a per-player trail on a map. While a tracked player holds this map and their entry is
 * active, each render paints the pixel under the player in their colour, then runs that player's
 * queued callbacks. Per-player state lives in MapPrefs entries built from the constructor defaults
 * or from explicit values. The accessors return false or -1, or do nothing, for players without an
 * entry.
 */
package com.github.braroza.xmarksthespot;

import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapView;

public class TrailRenderer extends XTrackingRenderer<TrailRenderer.MapPrefs> {
	private Boolean defaultActive;
	private Byte defaultColor;

	public TrailRenderer(Boolean active, Byte color, Logger newlog) { this(active, color); }

	public TrailRenderer(Boolean active, Byte color) {
		super(true);
		defaultActive = active;
		defaultColor = color;
	}
	
	/**
	 * Each entry doubles as that player's callback queue. A null colour falls back to 0x10, while
	 * the active flag is unboxed and so must not be null.
	 */
	class MapPrefs extends RenderCallbackHandler {
		public boolean isActive;
		public byte color;
				
		public MapPrefs(boolean active, Byte color) {
			isActive = active;
			this.color = color == null ? (byte)0x10 : color;
		}
		
		public MapPrefs() {
			this(false, (byte)0x10);
		}
	}

	@Override
	public void render(MapView map, MapCanvas canvas, Player player) {
		if(player.getItemInHand().getType() == Material.MAP && player.getItemInHand().getDurability() == map.getId()) {
			MapPrefs prefs = getHandler(player);
			if(prefs != null) {
				if(prefs.isActive) {
					// With scale 0 and centre x 0, a player at x 10.7 lands on column 64 + 10 =
					// 74.
					int x = XMapUtil.getCanvasX(map,player.getLocation().getX());
					int z = XMapUtil.getCanvasZ(map,player.getLocation().getZ());
					canvas.setPixel(x,z,prefs.color);
				}
				prefs.handleAction(map, canvas, player);
			}
		}
	}

	public void setColor(Player p, byte color) {
		MapPrefs prefs = getHandler(p);
		if(prefs == null) return;
		prefs.color = color;
	}

	public byte getColor(Player p) {
		MapPrefs prefs = getHandler(p);
		if(prefs == null) return -1;
		else return prefs.color;
	}

	public boolean addPlayer(Player p, Boolean isActive, Byte color) {
		if(canAddPlayer(p)) {
			addPlayerEntry(p, new MapPrefs(isActive, color));
			return true;
		} else return false;
	}

	@Override
	public boolean addPlayer(Player p) {
		if(canAddPlayer(p)) {
			addPlayerEntry(p, new MapPrefs(defaultActive, defaultColor));
			return true;
		}
		return false;
	}
	
	public boolean setActive(Player p, Boolean active) {
		MapPrefs prefs = getHandler(p);
		if(prefs == null) return false;
		else { prefs.isActive = active; return true; }
	}
	
	public boolean getActive(Player p) {
		MapPrefs prefs = getHandler(p);
		if(prefs == null) return false;
		else return prefs.isActive;
	}
	
}
