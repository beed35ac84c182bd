/*
 * Handles right-clicks on blocks with robbery tools, recognised by the "robbery_tool" tag that
 * RobberyTools writes. A drill is first offered to the world listener's startDrilling. Otherwise
 * the clicked block's coordinates are matched against the configured robbery targets. The player
 * must be in that robbery's active session and hold the right tool for the target's type. The work
 * is then handed to the loot manager as a vault or a safe. Each failed check ends with a prefixed
 * chat message.
 */
package com.torvivik.rprobbery;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class RobberyToolUseListener implements Listener {
    private final RPRobbery plugin;
    private final NamespacedKey toolKey;

    public RobberyToolUseListener(RPRobbery plugin) {
        this.plugin = plugin;
        // Same key name that RobberyTools uses when it creates tools, so items from its menu carry
        // the tag read here.
        this.toolKey = new NamespacedKey(plugin, "robbery_tool");
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onToolUse(PlayerInteractEvent event) {
        // PlayerInteractEvent can fire once per hand, so off-hand events are dropped and one click
        // is handled once.
        if (event.getHand() != EquipmentSlot.HAND) return;

        ItemStack item = event.getItem();
        if (item == null || !item.hasItemMeta()) return;

        ItemMeta meta = item.getItemMeta();
        String tool = meta.getPersistentDataContainer().get(toolKey, PersistentDataType.STRING);
        // Untagged items return before anything is cancelled, so normal interactions are left
        // alone.
        if (tool == null) return;

        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) return;

        // Cancelled only after the tag and action checks, so the tool's vanilla block action does
        // not happen on a target.
        event.setCancelled(true);

        Player player = event.getPlayer();
        Block block = event.getClickedBlock();

        // A drill that startDrilling accepts skips the target lookup below entirely.
        if (tool.equalsIgnoreCase("drill")
                && plugin.getRobberyWorldListener() != null
                && plugin.getRobberyWorldListener().startDrilling(player, block, item)) {
            return;
        }

        RobberyManager.RobberyDefinition foundRobbery = null;
        RobberyManager.TargetDefinition foundTarget = null;

        // Linear scan of robberies whose world name matches case-insensitively, then exact block
        // coordinates; the first matching target stops both loops.
        for (RobberyManager.RobberyDefinition robbery : plugin.getRobberyManager().getRobberies().values()) {
            if (!robbery.getWorld().equalsIgnoreCase(block.getWorld().getName())) continue;

            for (RobberyManager.TargetDefinition target : robbery.getTargets().values()) {
                if (target.getX() == block.getX()
                        && target.getY() == block.getY()
                        && target.getZ() == block.getZ()) {
                    foundRobbery = robbery;
                    foundTarget = target;
                    break;
                }
            }

            if (foundTarget != null) break;
        }

        if (foundRobbery == null || foundTarget == null) {
            player.sendMessage(msg("&cThis block is not a configured robbery target."));
            return;
        }

        String robberyId = foundRobbery.getId();

        // Session checks come after target lookup, so the messages tell the player which condition
        // failed.
        if (!plugin.getRobberySessionManager().isActive(robberyId)) {
            player.sendMessage(msg("&cThis robbery has not started."));
            return;
        }

        if (!plugin.getRobberySessionManager().isPlayerInActiveRobbery(player.getUniqueId(), robberyId)) {
            player.sendMessage(msg("&cYou are not part of this active robbery."));
            return;
        }

        // Lowercased with Locale.ROOT so configured types like "Vault" still match the lowercase
        // switch cases.
        String type = foundTarget.getType().toLowerCase(Locale.ROOT);
        String requiredTool = requiredTool(type);

        if (requiredTool == null) {
            player.sendMessage(msg("&cNo tool action is configured for this target type."));
            return;
        }

        if (!tool.equalsIgnoreCase(requiredTool)) {
            player.sendMessage(msg("&cThis target requires a " + displayTool(requiredTool) + "."));
            return;
        }

        // Reached only when the first startDrilling call returned false or the listener is null. A
        // drill on a "bank_door" target is offered to it again, and the player is told to use it
        // on a bank door if that fails.
        if (tool.equalsIgnoreCase("drill") && !type.equals("vault")) {
            // Drilling is handled on bank doors by RobberyWorldListener. A vault opens below.
            if (plugin.getRobberyWorldListener() == null
                    || !plugin.getRobberyWorldListener().startDrilling(player, block, item)) {
                player.sendMessage(msg("&cUse the Drill directly on a configured Bank Door."));
            }

            return;
        }

        // Lockpick target types and drilled vaults all end here; only the safe path also receives
        // the held item.
        if (type.equals("vault")) {
            plugin.getRobberyLootManager().startVault(player, robberyId, foundTarget.getId());
        } else {
            plugin.getRobberyLootManager().startSafe(player, robberyId, foundTarget.getId(), item);
        }
    }

    /**
     * Maps a lowercased target type to the tool id it needs. For example "safe" gives "lockpick",
     * "bank_door" gives "drill", and an unlisted type gives null.
     */
    private String requiredTool(String type) {
        switch (type) {
            case "locked_container", "lock", "safe", "locked_safe" -> {
                return "lockpick";
            }
            case "vault", "bank_door" -> {
                return "drill";
            }
            case "display_case", "shelf", "cash_register" -> {
                return "lockpick";
            }
            default -> {
                return null;
            }
        }
    }

    private String displayTool(String id) {
        return switch (id) {
            case "lockpick" -> "Lockpick";
            case "drill" -> "Drill";
            default -> "Unknown Tool";
        };
    }

    /**
     * The prefix comes from the messages config, with a built-in default; '&' codes in both parts
     * are translated together.
     */
    private String msg(String text) {
        String prefix = plugin.getConfigManager().getMessages().getString("messages.prefix", "&8[&cRP Robbery&8] ");
        return ChatColor.translateAlternateColorCodes('&', prefix + text);
    }
}
