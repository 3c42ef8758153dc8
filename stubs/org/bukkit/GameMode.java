// Stand-in for the Bukkit API: the game modes a player can be in.
package org.bukkit;

public enum GameMode {
	/**
	 * Bukkit also has ADVENTURE and SPECTATOR.
	 */
	SURVIVAL, CREATIVE
}
