/*
 * Runs per-player looting during an active robbery: a timed safe-cracking screen, an instant vault
 * and a hold-still table search, each of which can end in a randomly filled 54-slot loot chest.
 * Every start first reserves the target through the session manager and stores a LootSession keyed
 * by player UUID. Repeating tasks and event handlers act only while that map still holds the same
 * session object. Items taken from the chest are detected by comparing snapshots and reported as
 * loot. Closing the inventory, quitting, moving off the spot or a replaced session cancels the
 * session and releases the target.
 */
package com.torvivik.rprobbery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;

public final class RobberyLootManager implements Listener {

    private final RPRobbery plugin;
    /**
     * Holds at most one session per player; a new start overwrites the entry, and the old task
     * then sees the mismatch and cancels itself.
     */
    private final Map<UUID, LootSession> sessions = new HashMap<>();

    public RobberyLootManager(RPRobbery plugin) {
        this.plugin = plugin;
        // Registers itself at construction, so the handlers are live as soon as the plugin creates
        // this manager.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Reserves the target before spending a tool use; if the use cannot be consumed, the
     * reservation is released so the target is not left held by a session that never started.
     */
    public boolean startSafe(Player player, String robberyId, String targetId, ItemStack tool) {
        if (!reserve(player, robberyId, targetId, true)) {
            return false;
        }

        if (!plugin.getRobberyTools().consumeUse(player, tool)) {
            plugin.getRobberySessionManager().releaseTarget(player.getUniqueId(), robberyId, targetId);
            player.sendMessage(msgKey("lockpick-invalid"));
            return false;
        }

        LootSession session = new LootSession(player.getUniqueId(), robberyId, targetId, true);
        sessions.put(player.getUniqueId(), session);

        // A 27-slot (three-row) screen; slot 13 is the centre of the middle row, where the lock
        // sits.
        Inventory inv = Bukkit.createInventory(null, 27, colorKey("safe-title"));
        session.inventory = inv;

        inv.setItem(13, named(Material.DIAMOND, configMessage("safe-lock-name", "&bSafe Lock")));

        // Panes unlock in this array's order, one per timer run: after the first second slot 4
        // turns green, and after six seconds all six have.
        int[] progression = new int[]{4, 11, 12, 14, 15, 22};

        // Slots 9, 10, 16 and 17 start unlocked and are never redrawn by the timer.
        inv.setItem(9, named(Material.LIME_STAINED_GLASS_PANE, configMessage("safe-unlocked-pane", "&aUnlocked")));
        inv.setItem(10, named(Material.LIME_STAINED_GLASS_PANE, configMessage("safe-unlocked-pane", "&aUnlocked")));
        inv.setItem(16, named(Material.LIME_STAINED_GLASS_PANE, configMessage("safe-unlocked-pane", "&aUnlocked")));
        inv.setItem(17, named(Material.LIME_STAINED_GLASS_PANE, configMessage("safe-unlocked-pane", "&aUnlocked")));

        for (int slot : progression) {
            inv.setItem(slot, named(Material.ORANGE_STAINED_GLASS_PANE, configMessage("safe-locked-pane", "&6Locked")));
        }

        player.openInventory(inv);

        // One progression pane unlocks per second; the loot opens once all are unlocked.
        session.task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Ends the session if the player left or the map no longer holds this session because
            // it was replaced or cancelled.
            if (!player.isOnline() || sessions.get(player.getUniqueId()) != session) {
                cancelSession(session, true);
                return;
            }

            session.elapsed++;
            // Capping at the array length keeps the index in range; every run redraws all panes
            // unlocked so far. Example: elapsed 3 paints slots 4, 11 and 12.
            int unlocked = Math.min(progression.length, session.elapsed);
            for (int i = 0; i < unlocked; i++) {
                inv.setItem(progression[i], named(Material.LIME_STAINED_GLASS_PANE, configMessage("safe-unlocked-pane", "&aUnlocked")));
            }

            // Remaining time is pane count minus elapsed, floored at zero; elapsed 2 shows "4s".
            player.spigot().sendMessage(
                    ChatMessageType.ACTION_BAR,
                    new TextComponent(msgKey("safe-actionbar", "{seconds}", Math.max(0, progression.length - session.elapsed) + "s"))
            );

            // The first run comes 20 ticks after start and then every 20 ticks, so the loot opens
            // on the sixth run, about six seconds in.
            if (session.elapsed >= progression.length) {
                session.task.cancel();
                openLoot(player, session, "safe");
            }
        }, 20L, 20L);

        return true;
    }

    /**
     * Vaults need no tool and no countdown; the loot opens at once, and the target is reserved as
     * a one-time target.
     */
    public boolean startVault(Player player, String robberyId, String targetId) {
        if (!reserve(player, robberyId, targetId, true)) {
            return false;
        }

        LootSession session = new LootSession(player.getUniqueId(), robberyId, targetId, true);
        sessions.put(player.getUniqueId(), session);
        openLoot(player, session, "vault");
        return true;
    }

    /**
     * With `once` false, the reservation is not one-time and every recorded take gets its own
     * record id in recordLootTaken.
     */
    public boolean startTable(Player player, String robberyId, String targetId, String type, boolean once) {
        if (!reserve(player, robberyId, targetId, once)) {
            return false;
        }

        LootSession session = new LootSession(player.getUniqueId(), robberyId, targetId, once);
        session.table = true;
        session.type = type;
        // The stored anchor is a clone, so both movement checks measure against the exact spot
        // where the search began.
        session.startLocation = player.getLocation().clone();
        sessions.put(player.getUniqueId(), session);

        player.sendMessage(msgKey("table-hold-instruction"));

        session.task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!player.isOnline() || sessions.get(player.getUniqueId()) != session) {
                cancelSession(session, true);
                return;
            }

            // The player must stay within 0.6 blocks of the starting position, in the same world.
            if (!player.getWorld().equals(session.startLocation.getWorld())
                    || player.getLocation().distanceSquared(session.startLocation) > 0.36) {
                player.sendMessage(msgKey("robbery-interrupted"));
                cancelSession(session, true);
                return;
            }

            session.elapsed++;
            // Four circles, each covering five seconds; a circle shows half once three of its five
            // seconds have passed. Example: elapsed 13 gives full 2 and 13 % 5 = 3, so two green,
            // one half and one grey, with "7s" left.
            int full = Math.min(4, session.elapsed / 5);
            boolean half = session.elapsed % 5 >= 3 && full < 4;

            StringBuilder circles = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                if (i < full) {
                    circles.append(ChatColor.GREEN).append("\u25cf ");
                } else if (i == full && half) {
                    circles.append(ChatColor.YELLOW).append("\u25d0 ");
                } else {
                    circles.append(ChatColor.GRAY).append("\u25cb ");
                }
            }

            player.spigot().sendMessage(
                    ChatMessageType.ACTION_BAR,
                    new TextComponent(circles + ChatColor.WHITE.toString() + Math.max(0, 20 - session.elapsed) + "s")
            );

            // After 20 seconds the loot opens; openLoot cancels this timer and sets inLoot, which
            // also stops the move checks.
            if (session.elapsed >= 20) {
                openLoot(player, session, type);
            }
        }, 20L, 20L);

        return true;
    }

    /**
     * Reads "messages.<key>" from the messages config, returning the fallback when the key is
     * absent.
     */
    private String configMessage(String key, String fallback) {
        return plugin.getConfigManager().getMessages().getString("messages." + key, fallback);
    }

    /**
     * The key itself is the fallback, so a missing title shows the raw key with colour codes
     * translated.
     */
    private String colorKey(String key) {
        return ChatColor.translateAlternateColorCodes('&', configMessage(key, key));
    }

    private String msgKey(String key) {
        return msgKey(key, null, null);
    }

    /**
     * The placeholder is replaced only when both it and the value are non-null; the prefix is
     * prepended before `&` colour codes are translated, so codes in either part apply.
     */
    private String msgKey(String key, String placeholder, String value) {
        String prefix = configMessage("prefix", "&8[&cRP Robbery&8] ");
        String message = configMessage(key, "&cMissing message: " + key);
        if (placeholder != null && value != null) {
            message = message.replace(placeholder, value);
        }
        return ChatColor.translateAlternateColorCodes('&', prefix + message);
    }

    /**
     * Two gates: the robbery must be active with this player taking part, and then the session
     * manager must accept the target reservation; each failure sends its own message and returns
     * false.
     */
    private boolean reserve(Player player, String robberyId, String targetId, boolean once) {
        if (!plugin.getRobberySessionManager().isActive(robberyId)
                || !plugin.getRobberySessionManager().isPlayerInActiveRobbery(player.getUniqueId(), robberyId)) {
            player.sendMessage(msgKey("robbery-participant-required"));
            return false;
        }

        if (!plugin.getRobberySessionManager().reserveTarget(player.getUniqueId(), robberyId, targetId, once)) {
            player.sendMessage(msgKey("target-in-use"));
            return false;
        }

        return true;
    }

    private void openLoot(Player player, LootSession session, String type) {
        // Safe and table sessions still have a running timer here; vault sessions have none.
        if (session.task != null) {
            session.task.cancel();
        }

        Inventory loot = Bukkit.createInventory(null, 54, colorKey("loot-menu-title"));
        List<ItemStack> rewards = new ArrayList<>();

        ThreadLocalRandom random = ThreadLocalRandom.current();

        // The upper bound is exclusive, so each chest gets 10 to 18 items.
        int count = random.nextInt(10, 19);
        for (int i = 0; i < count; i++) {
            // Five outcomes with equal chance; loose cash comes in amounts of 1 to 4.
            int choice = random.nextInt(5);
            ItemStack item;

            switch (choice) {
                case 0 -> item = plugin.getRobberyTools().createCurrencyItem("cash", random.nextInt(1, 5));
                case 1 -> item = plugin.getRobberyTools().createCurrencyItem("cash_box", 1);
                case 2 -> item = named(Material.GOLD_INGOT, "&6Gold");
                case 3 -> item = named(Material.GOLD_NUGGET, "&eGold Watch");
                // The type-specific item matches case-insensitively; any type other than the two
                // tables, such as "safe" or "vault", gives gold ingots named Valuables.
                default -> item = named(type.equalsIgnoreCase("jewelry_table")
                                ? Material.DIAMOND
                                : type.equalsIgnoreCase("money_table")
                                ? Material.PAPER
                                : Material.GOLD_INGOT,
                        type.equalsIgnoreCase("jewelry_table")
                                ? "&bJewelry"
                                : type.equalsIgnoreCase("money_table")
                                ? "&aCash Bundle"
                                : "&6Valuables");
            }

            rewards.add(item);
        }

        Collections.shuffle(rewards);

        for (ItemStack reward : rewards) {
            int slot;
            // Picks random slots until an empty one turns up; with at most 18 items in 54 slots an
            // empty slot always remains.
            do {
                slot = random.nextInt(54);
            } while (loot.getItem(slot) != null);

            loot.setItem(slot, reward);
        }

        // The session's inventory is switched to the loot chest before it opens. Opening it closes
        // the safe screen, and that close event no longer matches the session, so onClose leaves
        // the session running.
        session.inventory = loot;
        // Starting snapshot that onClose compares against the chest's final contents.
        session.initialLootContents = cloneContents(loot.getContents());
        // From here on, clicks are observed instead of blocked, and the table move check stops
        // applying.
        session.inLoot = true;
        player.openInventory(loot);
        player.sendMessage(msgKey("loot-opened"));
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        LootSession session = sessions.get(player.getUniqueId());
        if (session == null || event.getView().getTopInventory() != session.inventory) {
            return;
        }

        // Before the loot opens, only the safe screen is showing, so every click is cancelled and
        // the panes cannot be taken.
        if (!session.inLoot) {
            event.setCancelled(true);
            return;
        }

        int topSize = session.inventory.getSize();
        int slot = event.getRawSlot();

        // Raw slots at or above the top size belong to the player's own inventory; shift-clicking
        // there would push items into the loot chest, so it is blocked.
        if (event.isShiftClick() && slot >= topSize) {
            event.setCancelled(true);
            return;
        }

        // Clicks outside the chest (including negative raw slots) are ignored, and once loot is
        // recorded nothing more is tracked.
        if (slot < 0 || slot >= topSize || session.marked) {
            return;
        }

        // A cloned snapshot taken before the click is applied, so the next-tick comparison sees
        // the contents before and after the click.
        ItemStack[] before = cloneContents(session.inventory.getContents());

        // Compare on the next tick, after the click has been applied to the inventory.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Rechecks on the next tick because the session may have ended, been replaced or
            // already been recorded during the wait.
            if (!player.isOnline() || sessions.get(player.getUniqueId()) != session || session.marked || !session.inLoot) {
                return;
            }

            ItemStack[] after = session.inventory.getContents();
            if (anyLootStackDecreased(before, after)) {
                recordLootTaken(player, session);
            }
        });
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        LootSession session = sessions.get(player.getUniqueId());
        if (session == null || event.getView().getTopInventory() != session.inventory || !session.inLoot) {
            return;
        }

        int topSize = session.inventory.getSize();
        // Only drags that place into at least one chest slot can change the chest, so other drags
        // are ignored.
        boolean touchesTop = event.getRawSlots().stream().anyMatch(slot -> slot >= 0 && slot < topSize);

        if (!touchesTop || session.marked) {
            return;
        }

        ItemStack[] before = cloneContents(session.inventory.getContents());

        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline() || sessions.get(player.getUniqueId()) != session || session.marked || !session.inLoot) {
                return;
            }

            ItemStack[] after = session.inventory.getContents();
            if (anyLootStackDecreased(before, after)) {
                recordLootTaken(player, session);
            }
        });
    }

    /**
     * Clones each stack and keeps null slots as null, so later changes to the inventory do not
     * reach the snapshot.
     */
    private ItemStack[] cloneContents(ItemStack[] contents) {
        ItemStack[] copy = new ItemStack[contents.length];
        for (int i = 0; i < contents.length; i++) {
            copy[i] = contents[i] == null ? null : contents[i].clone();
        }
        return copy;
    }

    // True if the total amount of any kind of item present before is now lower.
    private boolean anyLootStackDecreased(ItemStack[] before, ItemStack[] after) {
        for (ItemStack oldItem : before) {
            if (oldItem == null || oldItem.getAmount() <= 0) {
                continue;
            }

            int oldTotal = 0;
            int newTotal = 0;

            for (ItemStack item : before) {
                if (item != null && item.isSimilar(oldItem)) {
                    oldTotal += item.getAmount();
                }
            }

            for (ItemStack item : after) {
                if (item != null && item.isSimilar(oldItem)) {
                    newTotal += item.getAmount();
                }
            }

            if (newTotal < oldTotal) {
                return true;
            }
        }

        return false;
    }

    private void recordLootTaken(Player player, LootSession session) {
        // One-time targets record under the bare target id; otherwise a random UUID suffix makes
        // every take a distinct record.
        String recordId = session.once
                ? session.targetId
                : session.targetId + "_" + UUID.randomUUID();

        boolean success = plugin.getRobberySessionManager().markLootSuccessful(session.robberyId, recordId);
        // Only a successful mark stops tracking; if the session manager refuses, later takes in
        // the same session try again.
        if (success) {
            session.marked = true;
            player.sendMessage(msgKey("loot-recorded"));
        }
    }

    @EventHandler
    public void onTablePlayerMove(PlayerMoveEvent event) {
        // Moves with no destination are skipped.
        if (event.getTo() == null) {
            return;
        }

        LootSession session = sessions.get(event.getPlayer().getUniqueId());
        // Applies only to table sessions still counting down; after the loot opens the player may
        // move freely.
        if (session == null || !session.table || session.inLoot || session.startLocation == null) {
            return;
        }

        Location to = event.getTo();
        if (to.getWorld() == null
                || !to.getWorld().equals(session.startLocation.getWorld())
                || to.distanceSquared(session.startLocation) > 0.36) {
            event.getPlayer().sendMessage(msg("&cRobbery interrupted. You must start again."));
            cancelSession(session, true);
        }
    }

    @EventHandler
    public void onTablePlayerQuit(PlayerQuitEvent event) {
        // Quitting ends any kind of session, not only table searches.
        LootSession session = sessions.get(event.getPlayer().getUniqueId());
        if (session != null) {
            cancelSession(session, true);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }

        LootSession session = sessions.get(player.getUniqueId());
        // Matches on inventory identity, so closing any other inventory leaves the session alone.
        if (session == null || event.getInventory() != session.inventory) {
            return;
        }

        // A final check against the chest's starting contents catches takes that the click
        // handlers did not record.
        if (session.inLoot && !session.marked && session.initialLootContents != null) {
            ItemStack[] after = session.inventory.getContents();
            if (anyLootStackDecreased(session.initialLootContents, after)) {
                recordLootTaken(player, session);
            }
        }

        // Every close of the session's inventory ends the session and releases the target,
        // including after loot was recorded.
        cancelSession(session, true);
    }

    private void cancelSession(LootSession session, boolean release) {
        if (session.task != null) {
            session.task.cancel();
        }

        // The two-argument remove drops the entry only if it still maps to this session, so a
        // newer session for the same player survives.
        sessions.remove(session.playerId, session);

        if (release) {
            plugin.getRobberySessionManager().releaseTarget(session.playerId, session.robberyId, session.targetId);
        }
    }

    private ItemStack named(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        // Item meta can be null for some materials; the item is then returned without a name.
        if (meta != null) {
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Prepends the configured prefix to literal text instead of looking up a message key.
     */
    private String msg(String text) {
        String prefix = plugin.getConfigManager().getMessages().getString("messages.prefix", "&8[&cRP Robbery&8] ");
        return ChatColor.translateAlternateColorCodes('&', prefix + text);
    }

    /**
     * Mutable per-player state shared between the start methods, the timer tasks and the event
     * handlers, all run on the server thread.
     */
    private static final class LootSession {
        private final UUID playerId;
        private final String robberyId;
        private final String targetId;
        private final boolean once;
        private Inventory inventory;
        private ItemStack[] initialLootContents;
        private BukkitTask task;
        /**
         * Counts timer runs, one per second.
         */
        private int elapsed;
        private boolean table;
        private boolean inLoot;
        /**
         * Set once the take is recorded; it stops further click, drag and close checks.
         */
        private boolean marked;
        /**
         * Defaults to "safe"; only table sessions overwrite it, and openLoot is given the type
         * directly.
         */
        private String type = "safe";
        private Location startLocation;

        private LootSession(UUID playerId, String robberyId, String targetId, boolean once) {
            this.playerId = playerId;
            this.robberyId = robberyId;
            this.targetId = targetId;
            this.once = once;
        }
    }
}
