package com.torvivik.rprobbery;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * The /robbery command. start and reload are handled here, item and link go to RobberyTools, and
 * every other first word goes to CrewCommand.
 */
public final class RobberyCommand implements CommandExecutor, TabCompleter {
    private final RPRobbery plugin;
    private final CrewCommand crewCommand;

    public RobberyCommand(RPRobbery plugin) {
        this.plugin = plugin;
        this.crewCommand = new CrewCommand(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Help lists the crew commands first, then the tool commands.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            crewCommand.onCommand(sender, command, label, args);
            plugin.getRobberyTools().onCommand(sender, command, label, args);
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "start" -> {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(msgKey("command-player-only"));
                    return true;
                }
                RobberyManager.RobberyDefinition robbery = plugin.getRobberyManager().getRobbery(args.length > 1 ? args[1] : null);
                if (robbery == null) {
                    player.sendMessage(msgKey("robbery-not-found"));
                    return true;
                }
                plugin.getRobberyStartMenu().open(player, robbery);
            }
            case "item", "link" -> plugin.getRobberyTools().onCommand(sender, command, label, args);
            case "reload" -> {
                if (!sender.hasPermission("rprobbery.reload")) {
                    sender.sendMessage(msgKey("command-no-permission"));
                    return true;
                }
                // The files are read before the robberies, which are built from them.
                plugin.getConfigManager().reloadAll();
                plugin.getRobberyManager().load();
                plugin.getCrewManager().load();
                sender.sendMessage(msgKey("reload-complete"));
            }
            default -> crewCommand.onCommand(sender, command, label, args);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 2 && args[0].equalsIgnoreCase("start")) {
            String prefix = args[1].toLowerCase(Locale.ROOT);
            return plugin.getRobberyManager().getRobberies().keySet().stream().filter(id -> id.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
        }
        List<String> values = new ArrayList<>(crewCommand.onTabComplete(sender, command, alias, args));
        values.addAll(plugin.getRobberyTools().onTabComplete(sender, command, alias, args));
        if (args.length == 1) {
            for (String sub : List.of("start", "reload")) if (sub.startsWith(args[0].toLowerCase(Locale.ROOT))) values.add(sub);
        }
        return values.stream().distinct().toList();
    }

    private String msgKey(String key) {
        String prefix = plugin.getConfigManager().getMessages().getString("messages.prefix", "&8[&cRP Robbery&8] ");
        String value = plugin.getConfigManager().getMessages().getString("messages." + key, "&cMissing message: " + key);
        return ChatColor.translateAlternateColorCodes('&', prefix + value);
    }
}
