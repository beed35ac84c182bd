/* Stand-in for the WorldGuard plug-in: enabled by the stand-in server under the name WorldGuard, it starts with no regions. */
package com.sk89q.worldguard.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

import com.sk89q.worldguard.WorldGuard;

public class WorldGuardPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        WorldGuard.reset();
    }
}
