/*
 * Builds robbery definitions from the robberies config, filling missing values from the main
 * config, and keeps them in an insertion-ordered map keyed by lowercased id. load() clears and
 * rebuilds the map. Disabled robberies and targets are skipped silently. Invalid timing and
 * targets without coordinates are skipped with a warning. Each definition and its target map
 * cannot be changed after construction.
 */
package com.torvivik.rprobbery;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public final class RobberyManager {

    private final RPRobbery plugin;
    private final Map<String, RobberyDefinition> robberies = new LinkedHashMap<>();

    public RobberyManager(RPRobbery plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // Clearing first means a missing section leaves no definitions at all instead of the
        // previous ones.
        robberies.clear();

        FileConfiguration config = plugin.getConfigManager().getRobberies();
        FileConfiguration globalConfig = plugin.getConfig();
        ConfigurationSection section = config.getConfigurationSection("robberies");

        if (section == null) {
            plugin.getLogger().warning("No robberies section found in robberies.yml.");
            return;
        }

        // The global default is clamped to at least 1, so a configured 0 or negative value becomes
        // 1.
        int defaultMinCrew = Math.max(1, globalConfig.getInt("robbery.default-min-crew-members", 4));

        for (String id : section.getKeys(false)) {
            ConfigurationSection robbery = section.getConfigurationSection(id);
            if (robbery == null || !robbery.getBoolean("enabled", true)) {
                continue;
            }

            String displayName = robbery.getString("display-name", id);
            String world = robbery.getString("world", "world");
            // A robbery's own value overrides the global default, which itself falls back to 300
            // seconds of duration and 1000 seconds of cooldown.
            int durationSeconds = robbery.getInt("duration-seconds", globalConfig.getInt("robbery.default-duration-seconds", 300));
            int cooldownSeconds = robbery.getInt("cooldown-seconds", globalConfig.getInt("robbery.default-cooldown-seconds", 1000));
            int minCrewMembers = Math.max(1, robbery.getInt("min-crew-members", defaultMinCrew));

            // Duration must be positive, while a cooldown of zero is accepted.
            if (durationSeconds <= 0 || cooldownSeconds < 0) {
                plugin.getLogger().warning("Skipping robbery '" + id + "': invalid duration or cooldown.");
                continue;
            }

            Map<String, TargetDefinition> targets = new LinkedHashMap<>();
            ConfigurationSection targetSection = robbery.getConfigurationSection("targets");

            if (targetSection != null) {
                for (String targetId : targetSection.getKeys(false)) {
                    ConfigurationSection target = targetSection.getConfigurationSection(targetId);
                    if (target == null || !target.getBoolean("enabled", true)) {
                        continue;
                    }

                    // Presence is checked explicitly because getInt would quietly return 0 for a
                    // missing coordinate.
                    if (!target.contains("x") || !target.contains("y") || !target.contains("z")) {
                        plugin.getLogger().warning("Skipping target '" + targetId + "' in robbery '" + id + "': coordinates are missing.");
                        continue;
                    }

                    // Targets take the robbery's world and, when none is set, the type "safe".
                    TargetDefinition definition = new TargetDefinition(
                            targetId,
                            world,
                            target.getInt("x"),
                            target.getInt("y"),
                            target.getInt("z"),
                            target.getString("type", "safe")
                    );

                    targets.put(targetId, definition);
                }
            }

            RobberyDefinition definition = new RobberyDefinition(
                    id,
                    displayName,
                    world,
                    durationSeconds,
                    cooldownSeconds,
                    minCrewMembers,
                    robbery.getBoolean("alarm.enabled", true),
                    targets
            );

            // Lowercased keys make lookups case-insensitive while the definition keeps the id as
            // written; ids differing only by case share one key, and the later one replaces the
            // earlier.
            robberies.put(id.toLowerCase(), definition);
            plugin.getLogger().info("Loaded robbery '" + id + "' with " + targets.size() + " target(s), minimum crew: " + minCrewMembers + ".");
        }

        plugin.getLogger().info("Loaded " + robberies.size() + " robbery definition(s).");
    }

    public RobberyDefinition getRobbery(String id) {
        // Null ids return null; other ids are lowercased to match how keys are stored.
        return id == null ? null : robberies.get(id.toLowerCase());
    }

    public Map<String, RobberyDefinition> getRobberies() {
        // A read-only view of the live map, so a caller holding it sees the results of later
        // loads.
        return Collections.unmodifiableMap(robberies);
    }

    public static final class RobberyDefinition {
        private final String id;
        private final String displayName;
        private final String world;
        private final int durationSeconds;
        private final int cooldownSeconds;
        private final int minCrewMembers;
        private final boolean alarmEnabled;
        private final Map<String, TargetDefinition> targets;

        public RobberyDefinition(String id, String displayName, String world, int durationSeconds, int cooldownSeconds, int minCrewMembers, boolean alarmEnabled, Map<String, TargetDefinition> targets) {
            this.id = id;
            this.displayName = displayName;
            this.world = world;
            this.durationSeconds = durationSeconds;
            this.cooldownSeconds = cooldownSeconds;
            this.minCrewMembers = minCrewMembers;
            this.alarmEnabled = alarmEnabled;
            // Copying before wrapping keeps later changes to the caller's map out of this
            // definition and preserves target order.
            this.targets = Collections.unmodifiableMap(new LinkedHashMap<>(targets));
        }

        public String getId() {
            return id;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getWorld() {
            return world;
        }

        public int getDurationSeconds() {
            return durationSeconds;
        }

        public int getCooldownSeconds() {
            return cooldownSeconds;
        }

        public int getMinCrewMembers() {
            return minCrewMembers;
        }

        public boolean isAlarmEnabled() {
            return alarmEnabled;
        }

        public Map<String, TargetDefinition> getTargets() {
            return targets;
        }
    }

    /**
     * One lootable block position, stored as integer block coordinates with its loot type.
     */
    public static final class TargetDefinition {
        private final String id;
        private final String world;
        private final int x;
        private final int y;
        private final int z;
        private final String type;

        public TargetDefinition(String id, String world, int x, int y, int z, String type) {
            this.id = id;
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.type = type;
        }

        public String getId() {
            return id;
        }

        public String getWorld() {
            return world;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getZ() {
            return z;
        }

        public String getType() {
            return type;
        }
    }
}
