package com.torvivik.rprobbery;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

/**
 * Hands a dead player to RobberySessionManager, which ends a robbery once no member is left alive.
 * The listener registers itself on construction.
 */
public final class RobberyDeathListener implements Listener {
    private final RPRobbery plugin;

    public RobberyDeathListener(RPRobbery plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        plugin.getRobberySessionManager().handleMemberDeath(event.getEntity().getUniqueId());
    }
}
