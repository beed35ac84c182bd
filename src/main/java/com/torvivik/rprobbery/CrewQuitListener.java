package com.torvivik.rprobbery;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Hands a quitting player to CrewManager, which disbands a leader's crew or removes a member. The
 * listener registers itself on construction.
 */
public final class CrewQuitListener implements Listener {
    private final RPRobbery plugin;

    public CrewQuitListener(RPRobbery plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.getCrewManager().handlePlayerQuit(event.getPlayer().getUniqueId());
    }
}
