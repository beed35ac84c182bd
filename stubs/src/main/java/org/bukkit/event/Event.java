/* Stand-in for the Bukkit API: an event the plug-in manager hands to listeners; any of them may cancel it. */
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
