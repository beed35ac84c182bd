/*
 * Keeps crews in memory, keyed by leader UUID, and saves them to crews.yml by rewriting the whole
 * file after each change. Invitations are held only in memory and expire by timestamp. A player's
 * crew is found by scanning every crew's member list, and the leader is always the first member of
 * their own crew. Removing a member or disbanding a crew notifies the robbery session manager,
 * when one exists, before any state changes. Loading happens in the constructor.
 */
package com.torvivik.rprobbery;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class CrewManager {
    private final RPRobbery plugin;
    private final File file;
    /**
     * Insertion order is kept, so scans and the saved file follow the order of load and creation.
     */
    private final Map<UUID, Crew> crews = new LinkedHashMap<>();
    /**
     * Invitations are keyed by the invited player, so each player holds at most one pending
     * invitation and a newer one overwrites it.
     */
    private final Map<UUID, Invitation> invitations = new HashMap<>();

    public CrewManager(RPRobbery plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "crews.yml");
        load();
    }

    public void load() {
        // Crews are cleared before the file check, so a missing file leaves no crews. Pending
        // invitations survive a reload.
        crews.clear();
        if (!file.exists()) return;

        YamlConfiguration data = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection section = data.getConfigurationSection("crews");
        if (section == null) return;

        for (String key : section.getKeys(false)) {
            try {
                // The leader falls back to the section key, which save() writes as the leader's
                // UUID. An unparsable UUID throws IllegalArgumentException, which skips only this
                // entry.
                UUID leader = UUID.fromString(section.getString(key + ".leader", key));
                List<String> savedMembers = section.getStringList(key + ".members");
                String crewName = section.getString(key + ".name", "");
                // A blank name becomes "Crew-" followed by the first eight characters of the
                // leader's UUID string.
                if (crewName.isBlank()) crewName = "Crew-" + leader.toString().substring(0, 8);
                Crew crew = new Crew(leader, crewName);
                for (String value : savedMembers) {
                    // Invalid member UUIDs are dropped one by one without discarding the crew. The
                    // leader, already a member, is not added twice.
                    try { UUID member = UUID.fromString(value); if (!crew.isLeader(member)) crew.members.add(member); }
                    catch (IllegalArgumentException ignored) {
                        plugin.getLogger().warning("Ignoring invalid crew member UUID: " + value);
                    }
                }
                // A later entry with the same leader replaces an earlier one.
                crews.put(leader, crew);
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("Ignoring invalid crew entry: " + key);
            }
        }
        plugin.getLogger().info("Loaded " + crews.size() + " crew(s).");
    }

    /**
     * The file is rebuilt from scratch on each save, so disbanded crews vanish from it. The parent
     * folder is created if it is missing.
     */
    public void save() {
        YamlConfiguration data = new YamlConfiguration();
        for (Crew crew : crews.values()) {
            String path = "crews." + crew.leader;
            data.set(path + ".leader", crew.leader.toString());
            data.set(path + ".name", crew.name);
            List<String> members = new ArrayList<>();
            for (UUID member : crew.members) members.add(member.toString());
            data.set(path + ".members", members);
        }
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            data.save(file);
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not save crews.yml: " + exception.getMessage());
        }
    }

    public Crew getCrew(UUID playerId) {
        // This is a linear scan that returns the first crew listing the player. The leader is
        // found too, because the leader is in the member list.
        for (Crew crew : crews.values()) if (crew.members.contains(playerId)) return crew;
        return null;
    }


    public Crew create(Player leader, String name) {
        // Returns null if the leader is already in a crew, if the name is null or blank, or if
        // another crew uses the name, ignoring case.
        if (getCrew(leader.getUniqueId()) != null || name == null || name.isBlank() || getCrewByName(name) != null) return null;
        Crew crew = new Crew(leader.getUniqueId(), name);
        crews.put(crew.leader, crew);
        save();
        return crew;
    }

    public List<Crew> getAllCrews() {
        return List.copyOf(crews.values());
    }

    public Crew getCrewByName(String name) {
        if (name == null) return null;
        for (Crew crew : crews.values()) {
            if (crew.name.equalsIgnoreCase(name)) return crew;
        }
        return null;
    }

    public boolean invite(Player leader, Player target) {
        Crew crew = getCrew(leader.getUniqueId());
        if (crew == null || !crew.leader.equals(leader.getUniqueId()) || getCrew(target.getUniqueId()) != null || target.getUniqueId().equals(leader.getUniqueId())) return false;
        // The timeout comes from the main config and defaults to 120 seconds, so the invitation
        // expires 120 × 1000 = 120000 ms from now.
        long expiresAt = System.currentTimeMillis() + plugin.getConfig().getLong("crew.invite-timeout-seconds", 120L) * 1000L;
        invitations.put(target.getUniqueId(), new Invitation(leader.getUniqueId(), expiresAt));
        return true;
    }

    public boolean join(Player player, Player leader) {
        UUID playerId = player.getUniqueId();
        UUID leaderId = leader.getUniqueId();
        Invitation invitation = invitations.get(playerId);
        // A failed attempt also discards the pending invitation, so trying to join with the wrong
        // leader's name cancels a valid invitation.
        if (invitation == null || !invitation.leader.equals(leaderId) || invitation.expiresAt < System.currentTimeMillis() || getCrew(playerId) != null) {
            invitations.remove(playerId);
            return false;
        }
        Crew crew = getCrew(leaderId);
        if (crew == null || !crew.leader.equals(leaderId)) {
            invitations.remove(playerId);
            return false;
        }
        // The cap is never below 2; a configured 0 or 1 becomes 2. The default is 6, leader
        // included. When the crew is full the invitation is kept, so the player can retry until it
        // expires.
        int maxMembers = Math.max(2, plugin.getConfig().getInt("crew.max-members", 6));
        if (crew.members.size() >= maxMembers) return false;
        crew.members.add(playerId);
        invitations.remove(playerId);
        save();
        return true;
    }

    /**
     * A leader who quits disbands their crew, and a member who quits is removed. A player with no
     * crew only triggers a save.
     */
    public void handlePlayerQuit(UUID playerId) {
        if (playerId == null) return;
        invitations.remove(playerId);
        Crew crew = getCrew(playerId);
        if (crew == null) {
            save();
        } else if (crew.isLeader(playerId)) {
            disband(crew);
        } else {
            removeMember(crew, playerId);
        }
    }

    public boolean removeMember(Crew crew, UUID member) {
        if (crew == null || member == null || member.equals(crew.leader) || !crew.members.contains(member)) return false;
        // The session manager is told while the member is still in the list.
        if (plugin.getRobberySessionManager() != null) plugin.getRobberySessionManager().handleMemberDeparture(member);
        crew.members.remove(member);
        save();
        return true;
    }

    public boolean disband(Crew crew) {
        if (crew == null) return false;
        // Only the leader's UUID is passed on, even though the crew is disbanded.
        if (plugin.getRobberySessionManager() != null) plugin.getRobberySessionManager().handleMemberDeparture(crew.leader);
        crews.remove(crew.leader);
        // Pending invitations from this leader are dropped along with the crew.
        invitations.values().removeIf(invitation -> invitation.leader.equals(crew.leader));
        save();
        return true;
    }

    public static final class Crew {
        private final UUID leader;
        private final String name;
        private final List<UUID> members = new ArrayList<>();

        /**
         * The constructor is private, so only CrewManager creates crews. The leader is added as
         * the first member.
         */
        private Crew(UUID leader, String name) {
            this.leader = leader;
            this.name = name;
            members.add(leader);
        }
        public UUID getLeader() { return leader; }
        public String getName() { return name; }
        /**
         * The caller gets a copy, so it can iterate over the list while the crew changes.
         */
        public List<UUID> getMembers() { return List.copyOf(members); }
        public int getMemberCount() { return members.size(); }
        public boolean isLeader(UUID playerId) { return leader.equals(playerId); }
    }


    private static final class Invitation {
        private final UUID leader;
        private final long expiresAt;
        private Invitation(UUID leader, long expiresAt) {
            this.leader = leader;
            this.expiresAt = expiresAt;
        }
    }
}
