// Stand-in for the Bukkit API: the one item type the plugin looks at.
package org.bukkit;

public enum Material {
	MAP
}
