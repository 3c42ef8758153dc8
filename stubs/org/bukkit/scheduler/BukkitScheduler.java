// Stand-in for the Bukkit API: sync tasks, delayed and repeating, counted in server ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	private final Map<Integer, Task> tasks = new LinkedHashMap<Integer, Task>();
	private long tick;
	private int lastId;

	private static class Task {
		final Runnable runnable;
		final long period;
		long due;

		Task(Runnable runnable, long due, long period) {
			this.runnable = runnable;
			this.due = due;
			this.period = period;
		}
	}

	/** Runs the task once, on the next tick. */
	public int scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task) {
		return scheduleSyncRepeatingTask(plugin, task, 0, -1);
	}

	/** Runs the task after delay ticks (the next tick at the soonest), then every period ticks. */
	public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
		tasks.put(++lastId, new Task(task, tick + Math.max(1, delay), period));
		return lastId;
	}

	public void cancelTask(int id) {
		tasks.remove(id);
	}

	/** One server tick: runs the tasks that are due. */
	public void tick() {
		tick++;
		for (Map.Entry<Integer, Task> entry : new ArrayList<Map.Entry<Integer, Task>>(tasks.entrySet())) {
			Task task = entry.getValue();
			if (task.due > tick || !tasks.containsKey(entry.getKey()))
				continue;
			if (task.period < 0)
				tasks.remove(entry.getKey());
			else
				task.due += Math.max(1, task.period);
			task.runnable.run();
		}
	}
}
