// Stand-in for the Bukkit API: the game's map colours, ids 0..55.
package org.bukkit.map;

import java.awt.Color;

public final class MapPalette {
	// the 14 base colours after the transparent one; each comes in 4 shades
	private static final int[] BASE = { 127, 178, 56, 247, 233, 163, 167, 167, 167, 255, 0, 0, 160, 160, 255,
			167, 167, 167, 0, 124, 0, 255, 255, 255, 164, 168, 184, 183, 106, 47, 112, 112, 112, 64, 64, 255, 104, 83, 50 };
	private static final int[] SHADE = { 180, 220, 255, 220 };

	private MapPalette() {
	}

	/** Ids below 4 are transparent. */
	public static Color getColor(byte id) {
		if (id < 4)
			return new Color(0, 0, 0, 0);
		// There are only 14 base colours, fewer than Bukkit's.
		int base = (id / 4 - 1) * 3, shade = SHADE[id % 4];
		return new Color(BASE[base] * shade / 255, BASE[base + 1] * shade / 255, BASE[base + 2] * shade / 255);
	}
}
