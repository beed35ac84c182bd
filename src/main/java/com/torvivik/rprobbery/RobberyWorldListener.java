/*
 * Tracks the robbery props that players place inside configured WorldGuard regions: a 7 by 7 bank
 * door built from one placed item, and money or jewelry tables. It also runs the timed drilling
 * that opens a door. Placement fills `doors`, `doorBlocks` and `moneyTables`. The interact, break
 * and drilling paths then look blocks up in those maps by their exact block Location. A drill
 * session per player polls its conditions every tick and, after 400 ticks, clears the door's
 * centre. `onRobberyEnded` cancels sessions, rebuilds doors to their full layout and forgets
 * tables, and a leader who moves out of the region ends the robbery.
 */
package com.torvivik.rprobbery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Registers itself in the constructor, so callers only construct it. All state lives in the maps
 * below, changed from event handlers and scheduler tasks.
 */
public final class RobberyWorldListener implements Listener {

    private final RPRobbery plugin;
    private final NamespacedKey placeableKey;
    private final WorldGuardRegionHook regionHook;

    /**
     * Door id to the structure that was built; the same id is the value in `doorBlocks` for each
     * of its 49 blocks.
     */
    private final Map<UUID, DoorStructure> doors = new HashMap<>();
    /**
     * Keys come from `Block.getLocation()`, so clicked and broken block locations match them
     * exactly. A door block cleared by drilling keeps its entry until the door is removed.
     */
    private final Map<Location, UUID> doorBlocks = new HashMap<>();
    /**
     * Keyed by a clone of the placed block's location; a second table placed on the same spot
     * replaces the first entry.
     */
    private final Map<Location, MoneyTableInfo> moneyTables = new HashMap<>();
    /**
     * At most one session per player UUID. Only one session may target a given door, which
     * `startDrilling` checks by scanning the values.
     */
    private final Map<UUID, DrillSession> drillSessions = new HashMap<>();

    /**
     * Registering here means constructing a second instance would handle every event twice.
     */
    public RobberyWorldListener(RPRobbery plugin) {
        this.plugin = plugin;
        this.placeableKey = new NamespacedKey(plugin, "robbery_placeable");
        this.regionHook = new WorldGuardRegionHook(plugin);
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Only items tagged under `robbery_placeable` as one of the three known ids are handled; every
     * other placement passes through untouched.
     */
    @EventHandler
    public void onPlace(BlockPlaceEvent event) {

        ItemStack item = event.getItemInHand();

        // An item without meta cannot carry the tag, so it is left to normal placement.
        if (item == null || !item.hasItemMeta()) {
            return;
        }

        String id = item.getItemMeta()
                .getPersistentDataContainer()
                .get(placeableKey, PersistentDataType.STRING);

        if (id == null) {
            return;
        }

        Player player = event.getPlayer();
        Location location = event.getBlockPlaced().getLocation();

        if (!(
                id.equals("bank_door")
                        || id.equals("money_table")
                        || id.equals("jewelry_table")
        )) {
            return;
        }

        // The `&&` binds inside the middle branch. A door checks only the items config, a jewelry
        // table needs both the items and rewards flags, and a money table checks only rewards. For
        // example, jewelry with items true and rewards false is refused.
        boolean itemEnabled =
                id.equals("bank_door")
                        ? plugin.getConfigManager().getItems().getBoolean("bank-door.enabled", true)
                        : id.equals("jewelry_table")
                        ? plugin.getConfigManager().getItems().getBoolean("jewelry-table.enabled", true)
                        && plugin.getConfigManager().getRewards().getBoolean("jewelry-table.enabled", true)
                        : plugin.getConfigManager().getRewards().getBoolean("money-table.enabled", true);

        if (!itemEnabled) {
            event.setCancelled(true);
            player.sendMessage(msgKey("item-disabled"));
            return;
        }

        // The setup permission skips the active-robbery requirement below, but not the region
        // requirement.
        boolean adminSetup = player.hasPermission("rprobbery.item");

        String configuredRobbery = findConfiguredRobberyAt(location);

        if (configuredRobbery == null) {
            // Robbery items may only be placed inside a configured robbery region.
            event.setCancelled(true);

            player.sendMessage(
                    msg("&cYou can only place robbery items inside a configured WorldGuard region.")
            );
            return;
        }

        if (!adminSetup && !plugin.getRobberySessionManager().isActive(configuredRobbery)) {
            // Without the setup permission, items can only be placed during an active robbery.
            event.setCancelled(true);

            player.sendMessage(
                    msg("&cRobbery items can only be placed while the robbery is active.")
            );
            return;
        }

        // The vanilla placement is cancelled, and the structure is built one tick later. By then
        // the cancelled placement has been undone, so the anchor block is whatever it was before,
        // normally air, and the build is not overwritten.
        if (id.equals("bank_door")) {
            event.setCancelled(true);

            // Anchor and yaw are captured now because the player can move or turn before the task
            // runs.
            Location anchor = location.clone();
            float yaw = player.getLocation().getYaw();
            EquipmentSlot hand = event.getHand();

            Bukkit.getScheduler().runTask(plugin, () -> {

                // The player may have logged out during the one-tick delay.
                if (!player.isOnline()) {
                    return;
                }

                // Region and active state are checked again because either can change between the
                // event and the task.
                if (!configuredRobbery.equals(findConfiguredRobberyAt(anchor))
                        || (!adminSetup && !plugin.getRobberySessionManager().isActive(configuredRobbery))) {
                    player.sendMessage(msgKey("robbery-region-invalid"));
                    return;
                }

                List<Block> blocks =
                        getDoorBlocks(anchor, yaw);

                // Any non-air block among the 49 aborts the build before anything is changed, and
                // the item is kept.
                for (Block block : blocks) {
                    if (!block.getType().isAir()) {
                        player.sendMessage(
                                msg("&cThere is not enough empty space to build the Bank Door.")
                        );
                        return;
                    }
                }

                // Unknown or non-block material names fall back to IRON_BLOCK; see
                // `parseMaterial`.
                Material frame = parseMaterial(
                        plugin.getConfigManager()
                                .getItems()
                                .getString(
                                        "bank-door.frame-material",
                                        "IRON_BLOCK"
                                ),
                        Material.IRON_BLOCK
                );

                Material panel = parseMaterial(
                        plugin.getConfigManager()
                                .getItems()
                                .getString(
                                        "bank-door.door-material",
                                        "IRON_BLOCK"
                                ),
                        Material.IRON_BLOCK
                );

                Set<Location> locations = new HashSet<>();

                // Seven rows upward from the anchor (y 0 to 6), each seven blocks wide (w -3 to 3)
                // centred on it.
                for (int y = 0; y < 7; y++) {

                    for (int w = -3; w <= 3; w++) {

                        Block block =
                                getDoorBlock(anchor, yaw, w, y);

                        // The `false` skips physics updates, so placing the blocks does not update
                        // their neighbours.
                        block.setType(
                                getDoorMaterial(
                                        w,
                                        y,
                                        frame,
                                        panel
                                ),
                                false
                        );

                        // These are the real block positions, later used for breaking and for the
                        // `doorBlocks` keys.
                        locations.add(
                                block.getLocation()
                        );
                    }
                }

                UUID doorId = UUID.randomUUID();

                doors.put(
                        doorId,
                        new DoorStructure(
                                doorId,
                                anchor.clone(),
                                yaw,
                                locations,
                                configuredRobbery
                        )
                );

                for (Location blockLocation : locations) {
                    doorBlocks.put(
                            blockLocation,
                            doorId
                    );
                }

                // The item is taken only after a successful build, from the hand recorded at the
                // event, so off-hand placement uses the off-hand stack.
                consumeItem(
                        player,
                        hand
                );

                player.sendMessage(
                        msgKey("bank-door-built")
                );
            });

            return;
        }

        // Each table becomes its own loot target. For example, a money_table at 10, 64, -5 in
        // world "world" gives "money_table_world_10_64_-5".
        String tableTargetId = id + "_"
                + location.getWorld().getName() + "_"
                + location.getBlockX() + "_"
                + location.getBlockY() + "_"
                + location.getBlockZ();

        // Table placement is not cancelled, so the block stays in the world and is tracked from
        // here on.
        moneyTables.put(
                location.clone(),
                new MoneyTableInfo(
                        configuredRobbery,
                        tableTargetId,
                        id
                )
        );

        String tableName = id.equals("jewelry_table") ? "Jewelry Table" : "Money Table";
        player.sendMessage(
                msg("&a" + tableName + " placed during robbery: " + configuredRobbery)
        );
    }

    /**
     * Returns false only when the clicked block belongs to no door. True means the click was
     * handled, either by starting a session or by sending a refusal message.
     */
    public boolean startDrilling(Player player, Block clicked, ItemStack tool) {
        UUID doorId = doorBlocks.get(clicked.getLocation());
        if (doorId == null) {
            return false;
        }

        DoorStructure door = doors.get(doorId);
        // A door block whose door entry is gone is swallowed silently.
        if (door == null) {
            return true;
        }

        String robberyId = door.robberyId;
        // A door is drilled by at most one player, so any existing session on this door blocks a
        // new one.
        for (DrillSession active : drillSessions.values()) {
            if (active.doorId.equals(doorId)) {
                if (active.playerId.equals(player.getUniqueId())) {
                    player.sendMessage(msgKey("already-drilling-door"));
                } else {
                    player.sendMessage(msgKey("someone-drilling-door"));
                }
                return true;
            }
        }
        if (!plugin.getRobberySessionManager().isActive(robberyId)
                || !plugin.getRobberySessionManager()
                .isPlayerInActiveRobbery(player.getUniqueId(), robberyId)) {
            player.sendMessage(msgKey("active-robbery-required"));
            return true;
        }

        RobberyManager.RobberyDefinition robbery = plugin.getRobberyManager().getRobbery(robberyId);
        if (robbery == null) {
            player.sendMessage(msgKey("robbery-config-not-found"));
            return true;
        }

        String targetId = null;
        // Picks the first target of type vault or bank_door, ignoring case, in whatever order the
        // targets map yields. With several such targets, only that one is ever used.
        for (RobberyManager.TargetDefinition target : robbery.getTargets().values()) {
            String type = target.getType().toLowerCase(Locale.ROOT);
            if (type.equals("vault") || type.equals("bank_door")) {
                targetId = target.getId();
                break;
            }
        }
        if (targetId == null) {
            player.sendMessage(msgKey("vault-target-required"));
            return true;
        }

        if (plugin.getRobberySessionManager().isTargetLooted(robberyId, targetId)) {
            player.sendMessage(msgKey("vault-already-looted"));
            return true;
        }

        // A player holds at most one session, so a session on another door also refuses.
        DrillSession previous = drillSessions.get(player.getUniqueId());
        if (previous != null) {
            if (previous.doorId.equals(doorId)) {
                player.sendMessage(msgKey("drilling-in-progress"));
            } else {
                player.sendMessage(msgKey("drilling-another-door"));
            }
            return true;
        }

        Location startLocation = player.getLocation().clone();
        // The reservation stays held until `cancelDrilling` or `finishDrilling` releases it; both
        // paths call `releaseTarget`.
        if (!plugin.getRobberySessionManager().reserveTarget(player.getUniqueId(), robberyId, targetId)) {
            player.sendMessage(msgKey("target-busy-drilling"));
            return true;
        }
        DrillSession session = new DrillSession(player.getUniqueId(), doorId, robberyId, targetId, startLocation);
        drillSessions.put(player.getUniqueId(), session);
        player.sendMessage(msgKey("drilling-started"));

        // Runs every tick, starting one tick from now. The returned task is stored before the
        // first run, so the cancel paths can stop it.
        session.task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            Player current = Bukkit.getPlayer(session.playerId);
            // The world is compared before `distanceSquared`, which throws for locations in
            // different worlds. A limit of 0.25 means the player may drift at most 0.5 blocks from
            // the start.
            if (current == null || !current.isOnline()
                    || !plugin.getRobberySessionManager().isActive(session.robberyId)
                    || !plugin.getRobberySessionManager()
                    .isPlayerInActiveRobbery(session.playerId, session.robberyId)
                    || !current.getWorld().equals(session.startLocation.getWorld())
                    || current.getLocation().distanceSquared(session.startLocation) > 0.25
                    || !isHoldingDrill(current)
                    || !isLookingAtDoor(current, session.doorId)) {
                cancelDrilling(session, true);
                return;
            }

            // A progress line every 20 ticks: tick 200 shows "10/20 seconds". The `min` caps the
            // display at 20.
            session.ticks++;
            if (session.ticks % 20 == 0) {
                current.spigot().sendMessage(
                        ChatMessageType.ACTION_BAR,
                        TextComponent.fromLegacyText(ChatColor.YELLOW + "Drilling: "
                                + Math.min(session.ticks / 20, 20) + "/20 seconds")
                );
            }
            // 400 ticks, 20 seconds at the normal 20 ticks per second, completes the drilling.
            if (session.ticks >= 20 * 20) {
                finishDrilling(session, current);
            }
        }, 1L, 1L);
        return true;
    }

    /**
     * Looks only at the main hand, for the `robbery_tool` tag equal to "drill" ignoring case.
     */
    private boolean isHoldingDrill(Player player) {
        ItemStack held = player.getInventory().getItemInMainHand();
        if (held == null || !held.hasItemMeta()) {
            return false;
        }
        String id = held.getItemMeta().getPersistentDataContainer()
                .get(new NamespacedKey(plugin, "robbery_tool"), PersistentDataType.STRING);
        return "drill".equalsIgnoreCase(id);
    }

    private boolean isLookingAtDoor(Player player, UUID doorId) {
        // Ray-traces at most five blocks. Air is not hit, so looking through the drilled opening
        // counts as not looking at the door.
        Block target = player.getTargetBlockExact(5);
        if (target == null) {
            return false;
        }
        return doorId.equals(doorBlocks.get(target.getLocation()));
    }

    /**
     * The identity check makes a second call, or a call for a superseded session, do nothing. The
     * session is removed, its target released and its task cancelled.
     */
    private void cancelDrilling(DrillSession session, boolean notify) {
        if (drillSessions.get(session.playerId) != session) {
            return;
        }
        drillSessions.remove(session.playerId);
        plugin.getRobberySessionManager().releaseTarget(
                session.playerId, session.robberyId, session.targetId);
        if (session.task != null) {
            session.task.cancel();
        }
        if (notify) {
            Player player = Bukkit.getPlayer(session.playerId);
            if (player != null && player.isOnline()) {
                player.sendMessage(msgKey("drilling-interrupted"));
            }
        }
    }

    /**
     * The same identity guard runs first. The reservation is released before the drill use is
     * checked, so an invalid drill ends the session with the door intact and the progress lost.
     */
    private void finishDrilling(DrillSession session, Player player) {
        if (drillSessions.get(session.playerId) != session) {
            return;
        }
        drillSessions.remove(session.playerId);
        if (session.task != null) {
            session.task.cancel();
        }
        plugin.getRobberySessionManager().releaseTarget(
                session.playerId, session.robberyId, session.targetId);

        DoorStructure door = doors.get(session.doorId);
        if (door == null) {
            player.sendMessage(msgKey("bank-door-not-found"));
            return;
        }

        ItemStack tool = player.getInventory().getItemInMainHand();
        if (!plugin.getRobberyTools().consumeUse(player, tool)) {
            player.sendMessage(msgKey("drill-invalid"));
            return;
        }

        // Clears the nine centre blocks (w -1 to 1, y 2 to 4), which `getDoorMaterial` fills with
        // the panel and blackstone pieces. The frame and trim stay.
        for (int y = 2; y <= 4; y++) {
            for (int w = -1; w <= 1; w++) {
                getDoorBlock(door.anchor, door.yaw, w, y).setType(Material.AIR, false);
            }
        }

        player.sendMessage(msgKey("drilling-complete"));
    }

    /**
     * Sessions are cancelled first so their reservations are released. Then each door of this
     * robbery is rebuilt to its full layout, which refills a drilled centre, and forgotten.
     * Robbery ids are compared ignoring case.
     */
    public void onRobberyEnded(String robberyId) {
        if (robberyId == null) {
            return;
        }

        // Iterates over a copy because `cancelDrilling` removes from `drillSessions`.
        for (DrillSession session : new ArrayList<>(drillSessions.values())) {
            if (session.robberyId.equalsIgnoreCase(robberyId)) {
                cancelDrilling(session, true);
            }
        }

        for (DoorStructure door : new ArrayList<>(doors.values())) {
            if (!door.robberyId.equalsIgnoreCase(robberyId)) {
                continue;
            }
            // Materials are read again for each door, so a config change since placement shows up
            // in the rebuilt door.
            Material frame = parseMaterial(
                    plugin.getConfigManager().getItems()
                            .getString("bank-door.frame-material", "IRON_BLOCK"), Material.IRON_BLOCK);
            Material panel = parseMaterial(
                    plugin.getConfigManager().getItems()
                            .getString("bank-door.door-material", "IRON_BLOCK"), Material.IRON_BLOCK);
            for (int y = 0; y < 7; y++) {
                for (int w = -3; w <= 3; w++) {
                    Block block = getDoorBlock(door.anchor, door.yaw, w, y);
                    block.setType(getDoorMaterial(w, y, frame, panel), false);
                }
            }
            // Scans every door-block entry to drop the 49 that point at this door.
            doorBlocks.entrySet().removeIf(entry -> entry.getValue().equals(door.id));
            doors.remove(door.id);
        }

        // Tables of the ended robbery are always forgotten. Only jewelry tables can have their
        // block cleared, and only when the reset flag is on and the block is red or orange glazed
        // terracotta; money table blocks stay in the world untracked.
        moneyTables.entrySet().removeIf(entry -> {
            MoneyTableInfo table = entry.getValue();
            if (!table.robberyId.equalsIgnoreCase(robberyId)) {
                return false;
            }
            if (table.type.equals("jewelry_table")
                    && plugin.getConfigManager().getItems()
                    .getBoolean("jewelry-table.reset-on-robbery-end", true)) {
                Block block = entry.getKey().getBlock();
                if (block.getType() == Material.RED_GLAZED_TERRACOTTA
                        || block.getType() == Material.ORANGE_GLAZED_TERRACOTTA) {
                    block.setType(Material.AIR, false);
                }
            }
            return true;
        });
    }

    /**
     * `ticks` and `task` change after construction; everything else is fixed when the session
     * starts.
     */
    private static final class DrillSession {

        private final UUID playerId;
        private final UUID doorId;
        private final String robberyId;
        private final String targetId;
        private final Location startLocation;
        private int ticks;
        private BukkitTask task;

        private DrillSession(
                UUID playerId,
                UUID doorId,
                String robberyId,
                String targetId,
                Location startLocation
        ) {
            this.playerId = playerId;
            this.doorId = doorId;
            this.robberyId = robberyId;
            this.targetId = targetId;
            this.startLocation = startLocation;
        }
    }

    /**
     * Ends each robbery the moving player leads as soon as their destination is not inside that
     * same robbery's active region.
     */
    @EventHandler
    public void onLeaderMove(PlayerMoveEvent event) {
        if (event.getTo() == null) {
            return;
        }

        Location from = event.getFrom();
        Location to = event.getTo();

        // Moves within one block, including pure head turns, return here, so the region lookup
        // runs only on block changes.
        if (from.getWorld() == to.getWorld()
                && from.getBlockX() == to.getBlockX()
                && from.getBlockY() == to.getBlockY()
                && from.getBlockZ() == to.getBlockZ()) {
            return;
        }

        ConfigurationSection robberies = plugin.getConfigManager()
                .getRobberies()
                .getConfigurationSection("robberies");

        if (robberies == null) {
            return;
        }

        UUID playerId = event.getPlayer().getUniqueId();

        // Copies the keys because `endRobbery` may change the configuration or session state
        // during the loop.
        for (String robberyId : new ArrayList<>(robberies.getKeys(false))) {

            if (!plugin.getRobberySessionManager()
                    .isRobberyLeader(playerId, robberyId)) {
                continue;
            }

            String activeAtDestination =
                    findActiveRobberyAt(to);

            // `findActiveRobberyAt` returns only the first matching active robbery in config
            // order. A destination in two overlapping active regions therefore counts as inside
            // only the first one.
            if (!robberyId.equalsIgnoreCase(activeAtDestination)) {
                plugin.getRobberySessionManager()
                        .endRobbery(robberyId);
                event.getPlayer()
                        .sendMessage(msg("&cRobbery ended because you left the configured region."));
            }
        }
    }

    /**
     * Returns the first enabled robbery, in config key order, whose world (default "world") equals
     * the location's world and whose region (default the robbery id) is among the WorldGuard
     * regions there. Both comparisons ignore case, so robbery "bank" with no region key matches a
     * region named "Bank".
     */
    private String findConfiguredRobberyAt(Location location) {
        if (location == null || location.getWorld() == null) {
            return null;
        }
        if (!regionHook.isAvailable()) {
            // Without WorldGuard no location counts as a robbery region.
            return null;
        }
        Set<String> regions = regionHook.getRegionsAt(location);
        if (regions.isEmpty()) {
            return null;
        }
        ConfigurationSection robberies = plugin.getConfigManager().getRobberies().getConfigurationSection("robberies");
        if (robberies == null) {
            return null;
        }
        for (String robberyId : robberies.getKeys(false)) {
            String path = "robberies." + robberyId;
            if (!plugin.getConfigManager().getRobberies().getBoolean(path + ".enabled", true)) {
                continue;
            }
            String world = plugin.getConfigManager().getRobberies().getString(path + ".world", "world");
            if (!location.getWorld().getName().equalsIgnoreCase(world)) {
                continue;
            }
            String region = plugin.getConfigManager().getRobberies().getString(path + ".region", robberyId);
            if (region == null || region.isBlank()) {
                continue;
            }
            if (regions.stream().anyMatch(r -> r.equalsIgnoreCase(region))) {
                return robberyId;
            }
        }
        return null;
    }

    /**
     * Same matching rules as `findConfiguredRobberyAt`, except that an inactive robbery is skipped
     * and the search goes on to the next one.
     */
    private String findActiveRobberyAt(Location location) {
        if (location == null || location.getWorld() == null) {
            return null;
        }
        if (!regionHook.isAvailable()) {
            return null;
        }
        Set<String> regions = regionHook.getRegionsAt(location);
        if (regions.isEmpty()) {
            return null;
        }
        ConfigurationSection robberies = plugin.getConfigManager().getRobberies().getConfigurationSection("robberies");
        if (robberies == null) {
            return null;
        }
        for (String robberyId : robberies.getKeys(false)) {
            String path = "robberies." + robberyId;
            if (!plugin.getConfigManager().getRobberies().getBoolean(path + ".enabled", true)) {
                continue;
            }
            String configuredWorld = plugin.getConfigManager().getRobberies().getString(path + ".world", "world");
            if (!location.getWorld().getName().equalsIgnoreCase(configuredWorld)) {
                continue;
            }
            String configuredRegion = plugin.getConfigManager().getRobberies().getString(path + ".region", robberyId);
            if (configuredRegion == null || configuredRegion.isBlank()) {
                continue;
            }
            boolean inside = regions.stream().anyMatch(region -> region.equalsIgnoreCase(configuredRegion));
            if (inside && plugin.getRobberySessionManager().isActive(robberyId)) {
                return robberyId;
            }
        }
        return null;
    }

    @EventHandler
    public void onMoneyTableInteract(PlayerInteractEvent event) {
        // Only main-hand right clicks on a block count, so one physical click is not handled twice
        // for both hands.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK
                || event.getHand() != EquipmentSlot.HAND
                || event.getClickedBlock() == null) {
            return;
        }

        MoneyTableInfo table =
                moneyTables.get(
                        event.getClickedBlock().getLocation()
                );

        if (table == null) {
            return;
        }

        // Cancelling stops the block's normal use once the click has been recognised as a table.
        event.setCancelled(true);

        Player player = event.getPlayer();

        // `once-per-robbery` is read per table type and defaults to true; the loot manager
        // receives it along with the table's own target id.
        String path = table.type.equals("jewelry_table") ? "jewelry-table" : "money-table";
        boolean once = plugin.getConfigManager()
                .getRewards()
                .getBoolean(path + ".once-per-robbery", true);
        plugin.getRobberyLootManager().startTable(player, table.robberyId, table.targetId, table.type, once);
    }

    /**
     * Holds what a placed table needs for looting; `type` is the placeable id, "money_table" or
     * "jewelry_table".
     */
    private static final class MoneyTableInfo {

        private final String robberyId;
        private final String targetId;
        private final String type;

        private MoneyTableInfo(String robberyId, String targetId, String type) {
            this.robberyId = robberyId;
            this.targetId = targetId;
            this.type = type;
        }
    }

    /**
     * Tables are checked before doors. Holders of `rprobbery.item` may remove either; everyone
     * else is refused and the break cancelled.
     */
    @EventHandler
    public void onBreak(BlockBreakEvent event) {

        Location brokenLocation = event.getBlock().getLocation();
        Player player = event.getPlayer();

        MoneyTableInfo table = moneyTables.get(brokenLocation);

        if (table != null) {
            if (player.hasPermission("rprobbery.item")) {
                // The break goes ahead as normal; only the tracking is dropped.
                moneyTables.remove(brokenLocation);
                return;
            }

            event.setCancelled(true);

            String tableName = table.type.equals("jewelry_table") ? "Jewelry Table" : "Money Table";
            player.sendMessage(msg("&cYou cannot break a " + tableName + " during a robbery."));
            return;
        }

        UUID doorId =
                doorBlocks.get(
                        brokenLocation
                );

        if (doorId == null) {
            return;
        }

        if (player.hasPermission("rprobbery.item")) {

            DoorStructure door = doors.get(doorId);

            if (door != null) {

                // Sessions on this door are cancelled first so their target reservations are
                // released before the blocks disappear.
                for (DrillSession session : new ArrayList<>(drillSessions.values())) {
                    if (session.doorId.equals(doorId)) {
                        cancelDrilling(session, true);
                    }
                }

                // Clears all 49 recorded blocks without physics, not just the broken one, so the
                // whole door goes at once.
                for (Location blockLocation : door.blocks) {
                    Block block = blockLocation.getBlock();

                    block.setType(Material.AIR, false);
                }

                doors.remove(doorId);
            }

            // Runs even when the door entry was already gone, which clears block entries left
            // behind with no door.
            doorBlocks.entrySet()
                    .removeIf(
                            entry -> entry.getValue().equals(doorId)
                    );

            return;
        }

        event.setCancelled(true);

        player.sendMessage(
                msgKey("bank-door-break-denied")
        );
    }

    /**
     * Maps a cell of the 7 by 7 door to its material. The outer ring uses the frame material, with
     * lanterns, gold and blackstone as trim. The centre cells (w -1 to 1, y 2 or 4) use the panel
     * material; the blackstone cells at y 3 sit between them. For example, w 2, y 2 is a sea
     * lantern and w 0, y 1 is gold. Within the ranges used here, every cell matches before the
     * last return.
     */
    private Material getDoorMaterial(int w, int y, Material frame, Material panel) {
        boolean outerFrame = y == 0 || y == 6 || Math.abs(w) == 3;
        if (outerFrame) {
            return frame;
        }
        if ((Math.abs(w) == 2 && (y == 2 || y == 4)) || (Math.abs(w) == 1 && (y == 1 || y == 5))) {
            return Material.SEA_LANTERN;
        }
        if (w == 0 && (y == 1 || y == 5)) {
            return Material.GOLD_BLOCK;
        }
        if (w == 0 && y == 3) {
            return Material.CHISELED_POLISHED_BLACKSTONE;
        }
        if (Math.abs(w) == 1 && y == 3) {
            return Material.POLISHED_BLACKSTONE_BRICKS;
        }
        if (y == 1 || y == 5 || Math.abs(w) == 2) {
            return Material.POLISHED_ANDESITE;
        }
        if (Math.abs(w) <= 1 && y >= 2 && y <= 4) {
            return panel;
        }
        return Material.IRON_BLOCK;
    }

    /**
     * Visits the same 49 cells in the same order as the build loop, so the space check covers
     * exactly the blocks that will be set.
     */
    private List<Block> getDoorBlocks(Location anchor, float yaw) {
        List<Block> blocks = new ArrayList<>();

        for (int y = 0; y < 7; y++) {
            for (int w = -3; w <= 3; w++) {
                blocks.add(getDoorBlock(anchor, yaw, w, y));
            }
        }

        return blocks;
    }

    /**
     * `height` raises the block from the anchor, and `width` offsets it sideways, with w 0 at the
     * anchor. For example, yaw 90 puts w 2 two blocks along +Z.
     */
    private Block getDoorBlock(Location anchor, float yaw, int width, int height) {
        Location location = anchor.clone().add(0, height, 0);
        // Normalises any float yaw into 0 to 360 so negative yaws share the same bands, e.g. -100
        // becomes 260. Yaw in 45 to 135 or 225 to 315 (facing along X) spreads the width along Z,
        // everything else along X, so the door faces the player.
        float angle = ((yaw % 360) + 360) % 360;
        boolean horizontal = (angle >= 45 && angle < 135) || (angle >= 225 && angle < 315);
        if (horizontal) {
            location.add(0, 0, width);
        } else {
            location.add(width, 0, 0);
        }
        return location.getBlock();
    }

    /**
     * Takes one item from the given hand. The last item empties the slot, and an empty or air slot
     * is left alone.
     */
    private void consumeItem(Player player, EquipmentSlot hand) {
        ItemStack item = hand == EquipmentSlot.OFF_HAND
                ? player.getInventory().getItemInOffHand()
                : player.getInventory().getItemInMainHand();
        if (item == null || item.getType().isAir()) {
            return;
        }
        if (item.getAmount() <= 1) {
            if (hand == EquipmentSlot.OFF_HAND) {
                player.getInventory().setItemInOffHand(null);
            } else {
                player.getInventory().setItemInMainHand(null);
            }
        } else {
            item.setAmount(item.getAmount() - 1);
        }
    }

    /**
     * `matchMaterial` also accepts lower-case names such as "iron_block". A known item that is not
     * a block falls back just like an unknown name.
     */
    private Material parseMaterial(String value, Material fallback) {
        if (value == null) {
            return fallback;
        }
        Material material = Material.matchMaterial(value);
        return material == null || !material.isBlock() ? fallback : material;
    }

    /**
     * A missing key still sends a visible line naming the key. Colour codes are translated after
     * joining, so the prefix colours also apply to the message.
     */
    private String msgKey(String key) {
        String prefix = plugin.getConfigManager().getMessages().getString("messages.prefix", "&8[&cRP Robbery&8] ");
        String value = plugin.getConfigManager().getMessages().getString("messages." + key, "&cMissing message: " + key);
        return ChatColor.translateAlternateColorCodes('&', prefix + value);
    }

    /**
     * Sends literal text with the configured prefix, for messages that have no config key.
     */
    private String msg(String text) {
        String prefix = plugin.getConfigManager().getMessages().getString("messages.prefix", "&8[&cRP Robbery&8] ");
        return ChatColor.translateAlternateColorCodes('&', prefix + text);
    }

    /**
     * `anchor` and `yaw` are kept so `getDoorBlock` can recompute each cell when the door is
     * rebuilt or drilled. `blocks` is the set recorded when the door was built.
     */
    private static final class DoorStructure {

        private final UUID id;
        private final Location anchor;
        private final float yaw;
        private final Set<Location> blocks;
        private final String robberyId;

        private DoorStructure(UUID id, Location anchor, float yaw, Set<Location> blocks, String robberyId) {
            this.id = id;
            this.anchor = anchor;
            this.yaw = yaw;
            this.blocks = blocks;
            this.robberyId = robberyId;
        }
    }

}
