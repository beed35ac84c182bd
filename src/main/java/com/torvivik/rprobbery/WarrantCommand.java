/*
 * Broadcasts a server-wide shooting-warrant announcement when a player runs this command, provided
 * the sender is a player holding the warrant permission and at least one registered robbery has an
 * active session. All text comes from the plugin's messages configuration, with built-in
 * fallbacks, and gets the configured prefix plus '&' color-code translation. Tab completion offers
 * nothing.
 */
package com.torvivik.rprobbery;

import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class WarrantCommand implements CommandExecutor, TabCompleter {

    private final RPRobbery plugin;

    public WarrantCommand(RPRobbery plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders are refused; every branch returns true, so Bukkit
        // never prints the command's usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be used by a player.");
            return true;
        }
        if (!player.hasPermission("rprobbery.warrant")) {
            player.sendMessage(msgKey("no-permission"));
            return true;
        }
        // Ensure at least one robbery is active
        boolean active = plugin.getRobberyManager().getRobberies().keySet().stream().anyMatch(id -> plugin.getRobberySessionManager().isActive(id));
        // The check passes if any robbery id known to the robbery manager has an active session;
        // with no robberies registered the stream is empty and the check fails.
        if (!active) {
            player.sendMessage(msgKey("warrant-no-active-robbery"));
            return true;
        }
        // Announce warrant message directly
        String title = plugin.getConfigManager().getMessages().getString("messages.warrant-title", "&9&lSHOOTING WARRANT ISSUED");
        String description = plugin.getConfigManager().getMessages().getString("messages.warrant-description", "&9Police are now authorized to use lethal force against the robbers.");
        // The title and description go to everyone online, while the issuer alone also gets a
        // confirmation.
        Bukkit.broadcastMessage(msg(title));
        Bukkit.broadcastMessage(msg(description));
        player.sendMessage(msgKey("warrant-issued"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return Collections.emptyList();
    }

    /**
     * Resolves "messages.<key>" and falls back to a "Missing message" line naming the key, so an
     * absent entry still shows in chat.
     */
    private String msgKey(String key) {
        String prefix = plugin.getConfigManager().getMessages().getString("messages.prefix", "&8[&cRP Robbery&8] ");
        String value = plugin.getConfigManager().getMessages().getString("messages." + key, "&cMissing message: " + key);
        return ChatColor.translateAlternateColorCodes('&', prefix + value);
    }

    /**
     * Takes text that is already resolved and only adds the prefix before translating color codes.
     */
    private String msg(String text) {
        String prefix = plugin.getConfigManager().getMessages().getString("messages.prefix", "&8[&cRP Robbery&8] ");
        return ChatColor.translateAlternateColorCodes('&', prefix + text);
    }
}
