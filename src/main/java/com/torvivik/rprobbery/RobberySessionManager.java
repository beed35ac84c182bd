/*
 * Tracks running robberies keyed by lowercased robbery id, and enforces per-robbery cooldowns, one
 * robbery per crew member and per-target locks held by a single player. start validates the
 * leader, crew size, online police and member conflicts, then registers the session, indexes each
 * member in memberSessions and schedules a roughly once-per-second tick that shows a countdown on
 * members' action bars. Sessions end through finish, reached from the tick when time runs out,
 * from departure or death handling when no member is left alive, or from endRobbery. finish sets
 * the cooldown, drops the robbery's target locks and member index entries, and reports win or loss
 * by whether anything was marked looted.
 */
package com.torvivik.rprobbery;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class RobberySessionManager {
    private final RPRobbery plugin;
    /**
     * Active sessions keyed by lowercased robbery id, so there is at most one running session per
     * robbery.
     */
    private final Map<String, Session> sessions = new HashMap<>();
    /**
     * Cooldown end times in epoch milliseconds, keyed like sessions; each finish overwrites the
     * entry, and shutdown does not clear this map.
     */
    private final Map<String, Long> cooldowns = new HashMap<>();
    /**
     * Reverse index from a player to the lowercased id of the robbery they are in; start uses it
     * to reject members already in another robbery, and departure and death handling use it to
     * find the session.
     */
    private final Map<UUID, String> memberSessions = new HashMap<>();
    /**
     * Target reservations keyed "robbery:target" in lower case, each mapped to the one player
     * currently holding it.
     */
    private final Map<String, UUID> targetLocks = new HashMap<>();

    public RobberySessionManager(RPRobbery plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true only when a session was created; each rejection sends the leader one reason and
     * returns false. The checks run in order: already running, cooldown, leadership, crew size,
     * police, member conflicts. No state changes until all of them pass.
     */
    public boolean start(Player leader, RobberyManager.RobberyDefinition robbery, CrewManager.Crew crew) {
        String id = robbery.getId().toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        if (sessions.containsKey(id)) {
            leader.sendMessage(message("&cThis robbery is already in progress."));
            return false;
        }
        long cooldownUntil = cooldowns.getOrDefault(id, 0L);
        if (now < cooldownUntil) {
            // Rounds up to whole seconds, so 1500 ms left shows as 2 and 1 ms shows as 1, never 0.
            long remaining = (cooldownUntil - now + 999L) / 1000L;
            leader.sendMessage(message("&cThis robbery is on cooldown for " + remaining + " more second(s)."));
            return false;
        }
        if (crew == null || !crew.isLeader(leader.getUniqueId())) {
            leader.sendMessage(message("&cOnly a crew leader can start a robbery."));
            return false;
        }
        if (crew.getMemberCount() < robbery.getMinCrewMembers()) {
            leader.sendMessage(message("&cYour crew does not have enough members."));
            return false;
        }
        // min-police falls back to the robbery's minimum crew.
        int requiredPolice = plugin.getConfigManager().getRobberies().getInt("robberies." + robbery.getId() + ".min-police", robbery.getMinCrewMembers());
        int onlinePolice = countOnlinePolice();
        if (onlinePolice < requiredPolice) {
            leader.sendMessage(message("&cNot enough police online. Required: " + requiredPolice + ", online: " + onlinePolice + "."));
            return false;
        }
        // A separate copy of the crew's members, so later crew changes do not alter who belongs to
        // this run.
        Set<UUID> members = new HashSet<>(crew.getMembers());
        for (UUID memberId : members) {
            if (memberSessions.containsKey(memberId)) {
                leader.sendMessage(message("&cA crew member is already involved in another robbery."));
                return false;
            }
        }
        Session session = new Session(id, robbery.getDisplayName(), robbery.getDurationSeconds(), robbery.getCooldownSeconds(), leader.getUniqueId(), members);
        sessions.put(id, session);
        for (UUID memberId : members) {
            memberSessions.put(memberId, id);
        }
        if (robbery.isAlarmEnabled()) {
            playStartSound(robbery);
            notifyPolice(robbery);
        }
        broadcast(session, "&c&l" + robbery.getDisplayName().toUpperCase() + " ROBBERY STARTED!");
        // Delay 0 runs the first tick on the next server tick, then every 20 ticks. The task is
        // stored on the session so finish and shutdown can cancel it.
        session.task = Bukkit.getScheduler().runTaskTimer(plugin, () -> tick(session), 0L, 20L);
        return true;
    }

    private String policePermission() {
        return plugin.getConfig().getString("police.permission", "police.online");
    }

    /**
     * Counts online players holding the configured police permission, "police.online" by default.
     */
    private int countOnlinePolice() {
        int count = 0;
        String permission = policePermission();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission(permission)) {
                count++;
            }
        }
        return count;
    }

    private void notifyPolice(RobberyManager.RobberyDefinition robbery) {
        if (robbery.getTargets().isEmpty()) {
            return;
        }
        // The first target in the map's iteration order serves as the alert location.
        RobberyManager.TargetDefinition target = robbery.getTargets().values().iterator().next();
        String coordinates = target.getWorld() + " " + target.getX() + ", " + target.getY() + ", " + target.getZ();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.hasPermission(policePermission())) {
                continue;
            }
            player.sendMessage(message("&c&lROBBERY ALERT &8| &e" + robbery.getDisplayName()
                    + " &8| &fLocation: &e" + coordinates));
        }
    }

    private void playStartSound(RobberyManager.RobberyDefinition robbery) {
        if (robbery.getTargets().isEmpty()) {
            plugin.getLogger().warning("Cannot play robbery sound: robbery '" + robbery.getId() + "' has no targets.");
            return;
        }
        RobberyManager.TargetDefinition target = robbery.getTargets().values().iterator().next();
        World world = Bukkit.getWorld(target.getWorld());
        if (world == null) {
            plugin.getLogger().warning("Cannot play robbery sound: world '" + target.getWorld() + "' is not loaded for robbery '" + robbery.getId() + "'.");
            return;
        }
        // Offsets each axis by half a block to aim at the centre of the target block.
        Location location = new Location(world, target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5);
        // Only police within 20 blocks hear the sound; squared distances are compared to avoid a
        // square root.
        double radiusSquared = 20.0 * 20.0;
        int recipients = 0;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.hasPermission(policePermission())) {
                continue;
            }
            // The world check comes first because Location.distanceSquared rejects locations in
            // different worlds.
            if (!player.getWorld().equals(world) || player.getLocation().distanceSquared(location) > radiusSquared) {
                continue;
            }
            player.playSound(location, "custom.robbery", 1.0F, 1.0F);
            recipients++;
        }
        plugin.getLogger().info("Robbery sound trigger for '" + robbery.getId() + "': sound=custom.robbery, world=" + world.getName()
                + ", target=" + target.getX() + "," + target.getY() + "," + target.getZ() + ", eligible police nearby=" + recipients + ".");
    }

    private void tick(Session session) {
        // Identity check stops a stale task whose session was removed or replaced under the same
        // id.
        if (sessions.get(session.robberyId) != session) {
            if (session.task != null) session.task.cancel();
            return;
        }
        // Same rounding up as the cooldown: with 500 ms left it still shows 00:01, and the session
        // finishes only once the difference reaches 0 or below.
        long remaining = (session.endsAt - System.currentTimeMillis() + 999L) / 1000L;
        if (remaining <= 0L) {
            finish(session);
            return;
        }
        String text = ChatColor.RED + "ROBBERY: " + formatTime(remaining);
        for (UUID memberId : session.members) {
            Player player = Bukkit.getPlayer(memberId);
            if (player != null && player.isOnline()) {
                player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(text));
            }
        }
    }

    /**
     * Needs an active session and a target id present in the robbery's target map, matched
     * case-sensitively. Returns false for a target already marked, since Set.add reports
     * duplicates.
     */
    public boolean markTargetLooted(String robberyId, String targetId) {
        if (robberyId == null || targetId == null) return false;
        Session session = sessions.get(robberyId.toLowerCase(Locale.ROOT));
        RobberyManager.RobberyDefinition robbery = plugin.getRobberyManager().getRobbery(robberyId);
        if (session == null || robbery == null || !robbery.getTargets().containsKey(targetId)) return false;
        return session.lootedTargets.add(targetId);
    }

    /**
     * Records any record id in the same set without checking the robbery definition, so it counts
     * toward a win and toward isTargetLooted as well.
     */
    public boolean markLootSuccessful(String robberyId, String lootRecordId) {
        if (robberyId == null || lootRecordId == null) return false;
        Session session = sessions.get(robberyId.toLowerCase(Locale.ROOT));
        if (session == null) return false;
        return session.lootedTargets.add(lootRecordId);
    }

    /**
     * The two-argument remove makes a second finish for the same session, such as a death after
     * the timer ended, return at once without repeating side effects.
     */
    private void finish(Session session) {
        if (!sessions.remove(session.robberyId, session)) {
            return;
        }
        if (session.task != null) {
            session.task.cancel();
        }
        // The cooldown runs from the moment the robbery ends, not from its start; for example, 300
        // seconds gives now + 300000 ms.
        long cooldownEnd = System.currentTimeMillis() + (session.cooldownSeconds * 1000L);
        cooldowns.put(session.robberyId, cooldownEnd);
        releaseAllTargetsForRobbery(session.robberyId);
        if (plugin.getRobberyWorldListener() != null) {
            plugin.getRobberyWorldListener().onRobberyEnded(session.robberyId);
        }
        for (UUID memberId : session.members) {
            // The two-argument remove only clears entries that still point at this robbery.
            memberSessions.remove(memberId, session.robberyId);
        }
        // The outcome depends only on whether at least one loot mark exists, whatever ended the
        // session, including a cancelled or eliminated crew.
        if (!session.lootedTargets.isEmpty()) {
            broadcast(session, "&a&lROBBERY WIN");
        } else {
            broadcast(session, "&c&lROBBERY LOST");
        }
        broadcast(session, "&7Robbery cooldown started.");
    }

    /**
     * A departing leader cancels the whole robbery, while another departing member is removed from
     * the session and the index. Index entries with no matching session are cleaned up. The
     * robbery then ends if no remaining member is online and alive.
     */
    public void handleMemberDeparture(UUID playerId) {
        if (playerId == null) return;
        String robberyId = memberSessions.get(playerId);
        if (robberyId == null) return;
        Session session = sessions.get(robberyId);
        if (session == null || !session.members.contains(playerId)) {
            memberSessions.remove(playerId, robberyId);
            return;
        }
        if (session.leaderId.equals(playerId)) {
            broadcast(session, "&cThe crew leader left. The robbery has been cancelled.");
            finish(session);
            return;
        }
        session.members.remove(playerId);
        memberSessions.remove(playerId, robberyId);
        // If all remaining crew members are dead or offline, end robbery.
        boolean anyAlive = false;
        for (UUID memberId : session.members) {
            Player member = Bukkit.getPlayer(memberId);
            if (member == null || !member.isOnline()) continue;
            if (member.isDead() || member.getHealth() <= 0.0) continue;
            anyAlive = true;
            break;
        }
        if (!anyAlive) {
            broadcast(session, "&c&lAll robbers have been eliminated!");
            finish(session);
        }
    }

    /**
     * The dying player stays in the session but is skipped explicitly in the alive check instead
     * of relying on their own health.
     */
    public void handleMemberDeath(UUID playerId) {
        if (playerId == null) return;
        String robberyId = memberSessions.get(playerId);
        if (robberyId == null) return;
        Session session = sessions.get(robberyId);
        if (session == null) return;
        boolean anyAlive = false;
        for (UUID memberId : session.members) {
            if (memberId.equals(playerId)) continue;
            Player member = Bukkit.getPlayer(memberId);
            if (member == null || !member.isOnline()) continue;
            if (member.isDead() || member.getHealth() <= 0.0) continue;
            anyAlive = true;
            break;
        }
        if (!anyAlive) {
            broadcast(session, "&c&lAll robbers have been eliminated!");
            finish(session);
        }
    }

    /**
     * Cancels tasks and drops sessions without calling finish, so no cooldowns are set and no end
     * messages are sent.
     */
    public void shutdown() {
        for (Session session : sessions.values()) {
            if (session.task != null) {
                session.task.cancel();
            }
        }
        sessions.clear();
        memberSessions.clear();
        targetLocks.clear();
    }

    public boolean isPlayerInActiveRobbery(UUID playerId, String robberyId) {
        if (playerId == null || robberyId == null) return false;
        Session session = sessions.get(robberyId.toLowerCase(Locale.ROOT));
        return session != null && session.members.contains(playerId);
    }

    /**
     * For example, "Bank" and "Vault" give "bank:vault", so lookups ignore case on both parts.
     */
    private String targetLockKey(String robberyId, String targetId) {
        return robberyId.toLowerCase(Locale.ROOT) + ":" + targetId.toLowerCase(Locale.ROOT);
    }

    public boolean reserveTarget(UUID playerId, String robberyId, String targetId) {
        return reserveTarget(playerId, robberyId, targetId, true);
    }

    /**
     * A player may reserve a target they already hold. Passing false for rejectAlreadyLooted lets
     * a looted target be locked. No active session is required.
     */
    public boolean reserveTarget(UUID playerId, String robberyId, String targetId, boolean rejectAlreadyLooted) {
        if (playerId == null || robberyId == null || targetId == null) return false;
        if (rejectAlreadyLooted && isTargetLooted(robberyId, targetId)) return false;
        String key = targetLockKey(robberyId, targetId);
        UUID owner = targetLocks.get(key);
        if (owner != null && !owner.equals(playerId)) return false;
        targetLocks.put(key, playerId);
        return true;
    }

    public void releaseAllTargetsForRobbery(String robberyId) {
        if (robberyId == null) return;
        String prefix = robberyId.toLowerCase(Locale.ROOT) + ":";
        // The prefix includes the colon so that releasing "bank" leaves keys such as "bank2:vault"
        // alone.
        targetLocks.keySet().removeIf(key -> key.startsWith(prefix));
    }

    /**
     * Only the player holding the lock can release it; any other call leaves the lock in place.
     */
    public void releaseTarget(UUID playerId, String robberyId, String targetId) {
        if (playerId == null || robberyId == null || targetId == null) return;
        String key = targetLockKey(robberyId, targetId);
        if (playerId.equals(targetLocks.get(key))) {
            targetLocks.remove(key);
        }
    }

    /**
     * Compares case-insensitively against every entry in the looted set, including record ids
     * added by markLootSuccessful.
     */
    public boolean isTargetLooted(String robberyId, String targetId) {
        if (robberyId == null || targetId == null) return false;
        Session session = sessions.get(robberyId.toLowerCase(Locale.ROOT));
        if (session == null) return false;
        String normalizedTargetId = targetId.toLowerCase(Locale.ROOT);
        return session.lootedTargets.stream().anyMatch(id -> id.equalsIgnoreCase(normalizedTargetId));
    }

    public boolean isActive(String robberyId) {
        return robberyId != null && sessions.containsKey(robberyId.toLowerCase(Locale.ROOT));
    }

    public boolean isRobberyLeader(UUID playerId, String robberyId) {
        if (playerId == null || robberyId == null) return false;
        Session session = sessions.get(robberyId.toLowerCase(Locale.ROOT));
        return session != null && session.leaderId.equals(playerId);
    }

    /**
     * Goes through finish, so the cooldown and the win-or-loss message apply exactly as at a
     * natural end.
     */
    public boolean endRobbery(String robberyId) {
        if (robberyId == null) return false;
        Session session = sessions.get(robberyId.toLowerCase(Locale.ROOT));
        if (session == null) return false;
        finish(session);
        return true;
    }

    private void broadcast(Session session, String text) {
        String formatted = message(text);
        for (UUID memberId : session.members) {
            Player player = Bukkit.getPlayer(memberId);
            if (player != null && player.isOnline()) {
                player.sendMessage(formatted);
            }
        }
    }

    /**
     * Prepends the configured prefix, then translates & colour codes across the whole string.
     */
    private String message(String text) {
        String prefix = plugin.getConfigManager().getMessages().getString("messages.prefix", "&8[&cRP Robbery&8] ");
        return ChatColor.translateAlternateColorCodes('&', prefix + text);
    }

    /**
     * For example, 125 gives "02:05"; minutes are not capped, so 3600 gives "60:00".
     */
    private String formatTime(long seconds) {
        long minutes = seconds / 60L;
        long remainingSeconds = seconds % 60L;
        return String.format("%02d:%02d", minutes, remainingSeconds);
    }

    /**
     * Per-run state; endsAt is fixed at construction from the duration and never extended.
     */
    private static final class Session {
        private final String robberyId;
        private final String displayName;
        private final int cooldownSeconds;
        private final long endsAt;
        private final UUID leaderId;
        private final Set<UUID> members;
        private final Set<String> lootedTargets = new HashSet<>();
        /**
         * Assigned in start right after the session is registered.
         */
        private BukkitTask task;

        private Session(String robberyId, String displayName, int durationSeconds, int cooldownSeconds, UUID leaderId, Set<UUID> members) {
            this.robberyId = robberyId;
            this.displayName = displayName;
            this.cooldownSeconds = cooldownSeconds;
            this.leaderId = leaderId;
            this.endsAt = System.currentTimeMillis() + (durationSeconds * 1000L);
            this.members = new HashSet<>(members);
        }
    }
}
