/*
 * Creates five YAML files in the plugin's data folder, filling each from the bundled default when
 * it is absent, and loads them alongside the main config. The getters return null until load() has
 * run, and reloadAll() simply repeats load(). Settings that still live in the main config are
 * copied into the split files once. A flag in the main config marks that copy as done, and after
 * setting it the method saves the main config and all five files.
 */
package com.torvivik.rprobbery;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class ConfigManager {
    private final RPRobbery plugin;
    private FileConfiguration robberies;
    private FileConfiguration rewards;
    private FileConfiguration items;
    private FileConfiguration messages;
    private FileConfiguration integrations;

    public ConfigManager(RPRobbery plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // Defaults are written before loading, so each loadFile call reads a real file. A file
        // that already exists is left untouched.
        saveResourceIfMissing("robberies.yml");
        saveResourceIfMissing("rewards.yml");
        saveResourceIfMissing("items.yml");
        saveResourceIfMissing("ChatMessage.yml");
        saveResourceIfMissing("integrations.yml");

        // The main config is re-read from disk so that the migration below sees its current values
        // and not cached ones.
        plugin.reloadConfig();
        robberies = loadFile("robberies.yml");
        rewards = loadFile("rewards.yml");
        items = loadFile("items.yml");
        messages = loadFile("ChatMessage.yml");
        integrations = loadFile("integrations.yml");

        // Migration must follow the five loads because it writes into those objects.
        migrateLegacySettings();
    }

    private void saveResourceIfMissing(String name) {
        File file = new File(plugin.getDataFolder(), name);
        if (!file.exists()) plugin.saveResource(name, false);
    }

    private FileConfiguration loadFile(String name) {
        return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), name));
    }

    private void saveFile(String name, FileConfiguration config) {
        try {
            config.save(new File(plugin.getDataFolder(), name));
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save " + name + ": " + e.getMessage());
        }
    }

    private void migrateLegacySettings() {
        FileConfiguration old = plugin.getConfig();
        // Once the flag is set this returns at once, so later edits to the old sections are not
        // copied again.
        if (old.getBoolean("migration.config-split-v1", false)) return;
        copySection(old, "robberies", robberies, "robberies");
        copySection(old, "currency-values", rewards, "currency-values");
        copySection(old, "money-table", rewards, "money-table");
        copySection(old, "tools", items, "tools");
        copySection(old, "bank-door", items, "bank-door");
        copySection(old, "messages", messages, "messages");
        copySection(old, "integrations", integrations, "integrations");
        // This is a single top-level value rather than a section, so copySection would skip it; it
        // is set separately.
        if (old.contains("resource-pack-url")) integrations.set("resource-pack-url", old.getString("resource-pack-url", "CHANGE_ME"));
        old.set("migration.config-split-v1", true);
        plugin.saveConfig();
        saveFile("robberies.yml", robberies);
        saveFile("rewards.yml", rewards);
        saveFile("items.yml", items);
        saveFile("ChatMessage.yml", messages);
        saveFile("integrations.yml", integrations);
        plugin.getLogger().info("Legacy settings migrated to the separate configuration files.");
    }

    private void copySection(FileConfiguration source, String sourcePath, FileConfiguration target, String targetPath) {
        ConfigurationSection section = source.getConfigurationSection(sourcePath);
        if (section == null) return;
        // getKeys(true) lists every nested path, sections included; for example, a key "bank"
        // holding "time" yields "bank" and "bank.time". Only the leaf "robberies.bank.time" is
        // set, and setting it creates the parent sections in the target. Target values at the same
        // paths are overwritten, while keys that exist only in the target stay.
        for (String key : section.getKeys(true)) {
            String from = sourcePath + "." + key;
            String to = targetPath + "." + key;
            if (!source.isConfigurationSection(from)) target.set(to, source.get(from));
        }
    }

    public void reloadAll() {
        load();
    }

    public FileConfiguration getRobberies() { return robberies; }
    public FileConfiguration getRewards() { return rewards; }
    public FileConfiguration getItems() { return items; }
    public FileConfiguration getMessages() { return messages; }
    public FileConfiguration getIntegrations() { return integrations; }
}
