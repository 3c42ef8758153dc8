// Stand-in for the Bukkit API: whoever sends a command; its messages print as "[name] text".
package org.bukkit.command;

import java.io.PrintStream;
import java.util.Collection;

public class CommandSender {
	private final String name;
	private final PrintStream out;
	private final Collection<String> permissions;

	/** @param permissions what the host granted; null grants every permission, as the console has */
	public CommandSender(String name, PrintStream out, Collection<String> permissions) {
		this.name = name;
		this.out = out;
		this.permissions = permissions;
	}

	public String getName() { return name; }

	public boolean hasPermission(String node) {
		// Unlike Bukkit, there are no defaults: only listed nodes.
		return permissions == null || permissions.contains(node);
	}

	public void sendMessage(String message) {
		out.println("[" + name + "] " + message);
	}
}
