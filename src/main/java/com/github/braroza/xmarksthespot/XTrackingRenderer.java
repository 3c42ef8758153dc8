package com.github.braroza.xmarksthespot;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapCursorCollection;
import org.bukkit.map.MapView;

/**
 * Personal renderer that keeps one {@link RenderCallbacks} handler per player name.<br>
 * Players are registered via {@link #canAddPlayer(Player)} and {@link #addPlayerEntry(String, RenderCallbacks)}.
 */
public abstract class XTrackingRenderer<T extends RenderCallbacks> extends XPersonalRenderer{
	
	/**
	 * Keyed by player name, so one handler per name; a second handler for the same name is
	 * rejected rather than replacing the first.
	 */
	Map<String, T> players = new HashMap<String, T>();
	
	public XTrackingRenderer() {
		this(true);
	}
	
	public XTrackingRenderer(boolean isVirtual) {
		super(isVirtual);
	}
	
	@Override
	protected T getHandler(Player p) {
		if (p != null) {
			return getHandler(p.getName());
		} else
			return null;
	}
	
	protected T getHandler(String name) {
		return players.get(name);
	}
	
	@Override
	protected Iterable<? extends RenderCallbacks> getAllHandlers() {
		// This is a live view of the map's values, so later adds and removals show through it.
		return players.values();
	}
	
	public boolean hasPlayer(Player p) {
		return players.containsKey(p.getName());
	}
	
	/**
	 * Starts rendering for that player.<br>
	 * Implementations create a RenderCallback for the player and add it via {@link #addPlayerEntry(Player, RenderCallbacks)}
	 * @param p
	 * @return true if the player changed, false else
	 */
	public abstract boolean addPlayer(Player p);
	
	/**
	 * This method returns if it is allowed to add the player or not.<br>
	 * Should be called from the {@link #addPlayer(Player)} method.<br>
	 * Override this method to change the logic.
	 * @param p
	 * @return true if the player may be added
	 */
	public boolean canAddPlayer(Player p) {
		if(p == null)
			return false;
		return canAddPlayer(p.getName());
	}
	
	/**
	 * This method returns if it is allowed to add the player or not.<br>
	 * By default a player may be added only if no entry exists for that name yet.<br>
	 * Override this method to change the logic.
	 * @param name
	 * @return true if the player may be added
	 */
	public boolean canAddPlayer(String name) {
		if (players.containsKey(name))
			return false;
		return true;
	}
	
	/**
	 * Adds the player only if {@link #canAddPlayer(String)} allows it.<p>
	 * Should be called from the {@link #addPlayer(Player)} method after you've created an {@link RenderCallbacks}.
	 * @param p
	 * @param handler
	 * @return true if the player was added
	 */
	public boolean addPlayerEntry(Player p, T handler) {
		if(p == null)
			return false;
		return addPlayerEntry(p.getName(), handler);
	}
	
	/**
	 * Adds the player only if {@link #canAddPlayer(String)} allows it.<p>
	 * Should be called from the {@link #addPlayer(Player)} method after you've created an {@link RenderCallbacks}.
	 * @param name
	 * @param handler
	 * @return true if the player was added
	 */
	public boolean addPlayerEntry(String name, T handler) {
		if(canAddPlayer(name)) {
			players.put(name, handler);
			return true;
		}else
			return false;
	}
	
	/**
	 * Stops rendering for that player.<br>
	 * On the next render for that player the map is cleared and the player entry is removed.
	 * @param p
	 * @return true if the player was registered, false else
	 */
	public boolean removePlayer(Player p) {
		return removePlayer(p.getName());
	}
	
	/**
	 * Stops rendering for that player.<br>
	 * On the next render for that player the map is cleared and the player entry is removed.
	 * @param p
	 * @return true if the player was registered, false else
	 */
	public Boolean removePlayer(String p) {
		// Removal is deferred: the entry stays in the map until the queued callback runs on that
		// player's next render, so canAddPlayer keeps returning false until then.
		final T prefs = getHandler(p);
		if(prefs == null)
			return false;
		prefs.requestAction(new XRenderCallback() {

			// Fills the whole 128x128 canvas and drops all cursors before removing the entry, so
			// the player is left with a blank map.
			@Override
			public void go(MapView map, MapCanvas canvas, Player p) {
				//clear pixels
				for (int x = 0; x < 128; x++)
					for (int y = 0; y < 128; y++)
						canvas.setPixel(x, y, (byte) -1);
				//clear cursors
				canvas.setCursors(new MapCursorCollection());
				//remove the player
				players.remove(p.getName());
			}
			
		});
		
		// True only means the clear-and-remove action was queued, not that the entry is already
		// gone.
		return true;
	}
	
	public String[] getPlayerNames() {
		String[] ret = new String[players.size()];
		// The array is a snapshot; changing it does not affect the registered players.
		players.keySet().toArray(ret);
		return ret;
	}
	
	/**
	 * Removes all registered players.<br>
	 * Does NOT clear the map for them.
	 */
	public void removeAllPlayers() {
		// Unlike removePlayer, entries are dropped at once with no final render.
		players.clear();
	}
	
	@Override
	public abstract void render(MapView map, MapCanvas canvas, Player p);
}
