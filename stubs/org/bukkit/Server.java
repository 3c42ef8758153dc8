// Stand-in for the Bukkit server: one world holding maps 0 to 3, its players, the plugin manager and the scheduler.
package org.bukkit;

import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapCursor;
import org.bukkit.map.MapCursorCollection;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
	private final PrintStream out;
	private final World world = new World();
	private final Map<String, Player> players = new LinkedHashMap<String, Player>();
	private final Map<Short, MapView> maps = new HashMap<Short, MapView>();
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();

	/** @param out where the players' messages print */
	public Server(PrintStream out) {
		this.out = out;
		for (short id = 0; id < 4; id++) {
			maps.put(id, new MapView(id, world, new MapRenderer(false) {
				@Override
				public void render(MapView map, MapCanvas canvas, Player player) {
					drawPointers(map, canvas);
				}
			}));
		}
	}

	/** The server's own layer draws no terrain, only a pointer for each player in the map's world. */
	private void drawPointers(MapView map, MapCanvas canvas) {
		MapCursorCollection cursors = new MapCursorCollection();
		for (Player player : players.values()) {
			Location loc = player.getLocation();
			if (loc.getWorld() != map.getWorld())
				continue;
			double blocks = 1 << map.getScale().getValue();
			int x = (int) ((loc.getX() - map.getCenterX()) / blocks * 2 + 0.5);
			int z = (int) ((loc.getZ() - map.getCenterZ()) / blocks * 2 + 0.5);
			byte type = MapCursor.Type.WHITE_POINTER.getValue();
			if (x < -128 || x > 127 || z < -128 || z > 127) {
				type = 6; // beyond the map: a mark at its edge
				x = Math.max(-128, Math.min(127, x));
				z = Math.max(-128, Math.min(127, z));
			}
			cursors.addCursor(x, z, (byte) (Math.round(loc.getYaw() / 22.5f) & 0xf), type);
		}
		canvas.setCursors(cursors);
	}

	public Player join(String name, Collection<String> permissions) {
		Player player = new Player(name, out, permissions, new Location(world, 0, 64, 0, 0));
		players.put(name, player);
		return player;
	}

	public void quit(String name) {
		players.remove(name);
	}

	/** @return null when there is no such map */
	public MapView getMap(short id) { return maps.get(id); }
	/**
	 * Case-sensitive here; Bukkit's getPlayerExact ignores case.
	 */
	public Player getPlayerExact(String name) { return players.get(name); }
	public PluginManager getPluginManager() { return pluginManager; }
	public BukkitScheduler getScheduler() { return scheduler; }

	/** One server tick: the due tasks, then each held map rendered for the player holding it. */
	public void tick() {
		scheduler.tick();
		for (Player player : players.values()) {
			ItemStack item = player.getItemInHand();
			if (item != null && item.getType() == Material.MAP && maps.containsKey(item.getDurability()))
				maps.get(item.getDurability()).render(player);
		}
	}
}
