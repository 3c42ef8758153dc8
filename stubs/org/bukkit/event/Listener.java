// Stand-in for the Bukkit API: marks a class whose events the plugin manager may hand on.
package org.bukkit.event;

public interface Listener {
}
