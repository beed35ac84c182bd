/*
 * Bukkit plugin entry point that builds the plugin's managers and listeners on enable, binds the
 * robbery and warrant commands, and hands the managers out through getters so other classes reach
 * shared state through this instance. The config manager is loaded before the robbery manager
 * because `RobberyManager.load` reads robbery data from it. On disable, active robbery sessions
 * are shut down before crews are saved.
 */
package com.torvivik.rprobbery;

import org.bukkit.plugin.java.JavaPlugin;

public final class RPRobbery extends JavaPlugin {

    private ConfigManager configManager;
    private RobberyManager robberyManager;
    private RobberyStartMenu robberyStartMenu;
    private CrewManager crewManager;
    private RobberySessionManager robberySessionManager;
    private RobberyTools robberyTools;
    private RobberyWorldListener robberyWorldListener;
    private RobberyLootManager robberyLootManager;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so `getConfig()` has values for the
        // robbery defaults read during `RobberyManager.load`.
        saveDefaultConfig();

        configManager = new ConfigManager(this);
        configManager.load();

        robberyManager = new RobberyManager(this);
        robberyManager.load();

        crewManager = new CrewManager(this);
        new CrewQuitListener(this);

        robberySessionManager = new RobberySessionManager(this);
        new RobberyDeathListener(this);
        robberyStartMenu = new RobberyStartMenu(this);
        robberyTools = new RobberyTools(this);
        robberyLootManager = new RobberyLootManager(this);
        new CurrencyProtectionListener(this);
        new RobberyToolUseListener(this);
        robberyWorldListener = new RobberyWorldListener(this);

        RobberyCommand robberyCommand = new RobberyCommand(this);
        // `getCommand` returns null when the command is not declared in plugin.yml; the check
        // leaves that command unbound instead of throwing.
        if (getCommand("robbery") != null) {
            getCommand("robbery").setExecutor(robberyCommand);
            getCommand("robbery").setTabCompleter(robberyCommand);
        }

        WarrantCommand warrantCommand = new WarrantCommand(this);
        if (getCommand("warrant") != null) {
            getCommand("warrant").setExecutor(warrantCommand);
            getCommand("warrant").setTabCompleter(warrantCommand);
        }

        getLogger().info("RP Robbery has been enabled!");
    }

    @Override
    public void onDisable() {

        // These null checks cover onDisable running after onEnable stopped partway, when later
        // fields are still unset.
        if (robberySessionManager != null) {
            robberySessionManager.shutdown();
        }

        if (crewManager != null) {
            crewManager.save();
        }

        getLogger().info("RP Robbery has been disabled.");
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public RobberyManager getRobberyManager() {
        return robberyManager;
    }

    public RobberyStartMenu getRobberyStartMenu() {
        return robberyStartMenu;
    }

    public CrewManager getCrewManager() {
        return crewManager;
    }

    public RobberySessionManager getRobberySessionManager() {
        return robberySessionManager;
    }

    public RobberyLootManager getRobberyLootManager() {
        return robberyLootManager;
    }

    public RobberyWorldListener getRobberyWorldListener() {
        return robberyWorldListener;
    }

    public RobberyTools getRobberyTools() {
        return robberyTools;
    }

}
