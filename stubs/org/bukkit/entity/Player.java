// Stand-in for the Bukkit API: a player on the stand-in server.
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.Collection;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

public class Player extends CommandSender {
	private Location location;
	private ItemStack itemInHand;
	private GameMode gameMode = GameMode.SURVIVAL;
	private boolean flying;

	public Player(String name, PrintStream out, Collection<String> permissions, Location location) {
		super(name, out, permissions);
		this.location = location;
	}

	public Location getLocation() {
		return getLocation(new Location(null, 0, 0, 0, 0));
	}

	/** Fills the location given with the player's own and returns it. */
	public Location getLocation(Location loc) {
		loc.setWorld(location.getWorld());
		loc.setX(location.getX());
		loc.setY(location.getY());
		loc.setZ(location.getZ());
		loc.setYaw(location.getYaw());
		return loc;
	}

	/**
	 * Always returns true here, unlike Bukkit, whose teleport returns false when the move fails,
	 * such as when a plugin cancels the teleport event.
	 */
	public boolean teleport(Location loc) {
		location = new Location(loc.getWorld(), loc.getX(), loc.getY(), loc.getZ(), loc.getYaw());
		return true;
	}

	public ItemStack getItemInHand() { return itemInHand; }
	public void setItemInHand(ItemStack item) { itemInHand = item; }
	public GameMode getGameMode() { return gameMode; }
	public void setGameMode(GameMode mode) { gameMode = mode; }
	public boolean isFlying() { return flying; }
	public void setFlying(boolean value) { flying = value; }
}
