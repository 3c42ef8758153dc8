// Stand-in for the Bukkit API: a map of the world, its renderers in order from the bottom layer up.
package org.bukkit.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.World;
import org.bukkit.entity.Player;

public class MapView {
	private final short id;
	private final World world;
	private final MapRenderer serverRenderer;
	private Scale scale = Scale.NORMAL;
	private final List<MapRenderer> renderers = new ArrayList<MapRenderer>();
	private final Map<MapRenderer, Map<String, MapCanvas>> canvases = new HashMap<MapRenderer, Map<String, MapCanvas>>();

	/** A map centred on 0,0 that starts with the server's own renderer at the bottom. */
	public MapView(short id, World world, MapRenderer serverRenderer) {
		this.id = id;
		this.world = world;
		this.serverRenderer = serverRenderer;
		addRenderer(serverRenderer);
	}

	public short getId() { return id; }
	public World getWorld() { return world; }
	public int getCenterX() { return 0; }
	public int getCenterZ() { return 0; }
	public Scale getScale() { return scale; }
	public void setScale(Scale scale) { this.scale = scale; }
	public List<MapRenderer> getRenderers() { return renderers; }

	/** True when the bottom renderer is not the server's own. */
	public boolean isVirtual() {
		return renderers.isEmpty() || renderers.get(0) != serverRenderer;
	}

	public void addRenderer(MapRenderer renderer) {
		renderers.add(renderer);
		renderer.initialize(this);
	}

	public boolean removeRenderer(MapRenderer renderer) {
		canvases.remove(renderer);
		return renderers.remove(renderer);
	}

	/** Renders the map for a player who holds it: each renderer in order, on its canvas for that player. */
	public void render(Player player) {
		for (MapRenderer renderer : renderers)
			renderer.render(this, canvas(renderer, player), player);
	}

	/** What the player sees: the layers laid in order, each pixel that is not -1 covering those below, with the cursors of all. */
	public MapCanvas seenBy(Player player) {
		MapCanvas seen = new MapCanvas(this);
		for (MapRenderer renderer : renderers) {
			MapCanvas layer = canvas(renderer, player);
			for (int x = 0; x < 128; x++)
				for (int y = 0; y < 128; y++)
					if (layer.getPixel(x, y) != -1)
						seen.setPixel(x, y, layer.getPixel(x, y));
			for (int i = 0; i < layer.getCursors().size(); i++)
				seen.getCursors().addCursor(layer.getCursors().getCursor(i));
		}
		return seen;
	}

	private MapCanvas canvas(MapRenderer renderer, Player player) {
		Map<String, MapCanvas> byPlayer = canvases.get(renderer);
		if (byPlayer == null)
			canvases.put(renderer, byPlayer = new HashMap<String, MapCanvas>());
		String key = renderer.isContextual() ? player.getName() : "";
		MapCanvas canvas = byPlayer.get(key);
		if (canvas == null)
			byPlayer.put(key, canvas = new MapCanvas(this));
		return canvas;
	}

	public enum Scale {
		CLOSEST(0), CLOSE(1), NORMAL(2), FAR(3), FARTHEST(4);

		private final byte value;

		Scale(int value) {
			this.value = (byte) value;
		}

		public byte getValue() { return value; }
	}
}
