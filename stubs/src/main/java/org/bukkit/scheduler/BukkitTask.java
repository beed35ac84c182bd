/* Stand-in for the Bukkit API: a task scheduled in ticks. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Holds one scheduled task's state as a class, unlike Bukkit, where BukkitTask is an interface.
 */
public class BukkitTask {
    final Plugin owner;
    final Runnable runnable;
    final long period;
    long nextRun;
    private boolean cancelled;

    BukkitTask(Plugin owner, Runnable runnable, long nextRun, long period) {
        this.owner = owner;
        this.runnable = runnable;
        this.nextRun = nextRun;
        this.period = period;
    }

    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }
}
