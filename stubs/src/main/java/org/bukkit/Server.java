/*
 * Stand-in for the Bukkit API's Server: online players, worlds, commands declared in plugin.yml,
 * the plug-in manager and the tick scheduler. Every line a person at the server would see goes to
 * the output given to the constructor, colour codes stripped. Not a Minecraft server.
 */
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File pluginsFolder;
    private final Consumer<String> output;
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<UUID, String> knownNames = new HashMap<>();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);

    public Server(File pluginsFolder, Consumer<String> output) {
        this.pluginsFolder = pluginsFolder;
        this.output = output;
    }

    /** Shows a line to the person at the server, colour codes stripped. */
    public void print(String line) {
        output.accept(ChatColor.stripColor(line));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public World createWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public Player join(String name, Location location) {
        Player player = new Player(this, name, location);
        players.put(player.getUniqueId(), player);
        knownNames.put(player.getUniqueId(), name);
        print(name + " joined the game");
        return player;
    }

    public void leave(Player player) {
        players.remove(player.getUniqueId());
        player.setOnline(false);
        print(player.getName() + " left the game");
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    public Player getPlayerExact(String name) {
        for (Player player : players.values()) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    /** An online player, or one known by the name it last had here; the name is null for a stranger. */
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = players.get(id);
        if (online != null) return online;
        String name = knownNames.get(id);
        return new OfflinePlayer() {
            public String getName() { return name; }
            public UUID getUniqueId() { return id; }
        };
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, size, title);
    }

    public int broadcastMessage(String message) {
        for (Player player : players.values()) player.sendMessage(message);
        console.sendMessage(message);
        return players.size();
    }

    /** Loads the plug-in whose plugin.yml the class loader holds, as a server loads a jar, and enables it. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        YamlConfiguration description = new YamlConfiguration();
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("No plugin.yml");
            description.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String name = description.getString("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main"), true, loader).getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> own = new HashMap<>();
        ConfigurationSection section = description.getConfigurationSection("commands");
        if (section != null) {
            // Aliases and permissions declared in plugin.yml are not read here; Bukkit registers
            // the aliases and checks the permission before running the executor.
            for (String command : section.getKeys(false)) {
                PluginCommand pluginCommand = new PluginCommand(command, section.getString(command + ".usage"));
                own.put(command.toLowerCase(Locale.ROOT), pluginCommand);
            }
        }
        // A later plug-in's command of the same name replaces the earlier one; Bukkit keeps the
        // first and reaches the other only as pluginname:command.
        commands.putAll(own);
        plugin.init(this, name, new File(pluginsFolder, name), own);
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        try {
            // With no usage in plugin.yml nothing is sent here; in Bukkit the default usage is "/"
            // plus the command name, sent line by line.
            if (!command.getExecutor().onCommand(sender, command, words[0], args) && command.getUsage() != null) {
                sender.sendMessage(command.getUsage().replace("<command>", words[0]));
            }
            return true;
        } catch (RuntimeException exception) {
            exception.printStackTrace();
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** The completions a player gets for a partial command line, as the client shows them. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        // With no completer, or one returning null, Bukkit offers the names of online players
        // matching the last word; here the result is an empty list or that null.
        if (command == null || command.getTabCompleter() == null) return new ArrayList<>();
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
