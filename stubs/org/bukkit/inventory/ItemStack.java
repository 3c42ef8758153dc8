// Stand-in for the Bukkit API: an item; for a map, its durability is the map's id.
package org.bukkit.inventory;

import org.bukkit.Material;

public class ItemStack {
	private final Material type;
	private final short durability;

	public ItemStack(Material type, int amount, short durability) {
		this.type = type;
		// The amount is ignored here.
		this.durability = durability;
	}

	public Material getType() { return type; }
	public short getDurability() { return durability; }
}
