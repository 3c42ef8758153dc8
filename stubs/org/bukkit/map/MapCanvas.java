// Stand-in for the Bukkit API: the 128 x 128 pixels (palette ids, -1 transparent) and cursors one renderer keeps.
package org.bukkit.map;

import java.util.Arrays;

public class MapCanvas {
	private final MapView map;
	private final byte[] pixels = new byte[128 * 128];
	private MapCursorCollection cursors = new MapCursorCollection();

	MapCanvas(MapView map) {
		this.map = map;
		Arrays.fill(pixels, (byte) -1);
	}

	public MapView getMapView() { return map; }

	public byte getPixel(int x, int y) {
		return pixels[y * 128 + x];
	}

	/** A pixel outside the canvas is ignored. */
	public void setPixel(int x, int y, byte color) {
		if (x >= 0 && y >= 0 && x < 128 && y < 128)
			pixels[y * 128 + x] = color;
	}

	public MapCursorCollection getCursors() { return cursors; }
	public void setCursors(MapCursorCollection cursors) { this.cursors = cursors; }
}
