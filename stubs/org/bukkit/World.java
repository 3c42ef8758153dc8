// Stand-in for the Bukkit API: the one world of the stand-in server, where its players and maps are.
package org.bukkit;

public class World {
}
