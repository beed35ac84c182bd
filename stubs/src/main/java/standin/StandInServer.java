/*
 * Stand-in for the Minecraft server that hosts the plug-in: it creates the world "world", enables
 * the WorldGuard stand-in, loads the plug-in jar named on the command line as a server does
 * (plugin.yml, its main class, plugins/<name>/, onEnable), then runs 20 ticks a second while it
 * reads console lines from standard input, one action a line. At "stop" or the end of the input it
 * disables the plug-ins and exits. The tests drive the same class in-process, running ticks in
 * place of the clock. Not a Minecraft server: no network, no physics, no entities but players.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;

public final class StandInServer {
    private final Server server;
    private final World world;

    public StandInServer(File root, Consumer<String> output) {
        File plugins = new File(root, "plugins");
        server = new Server(plugins, output);
        Bukkit.setServer(server);
        world = server.createWorld("world");
        WorldGuardPlugin worldGuard = new WorldGuardPlugin();
        worldGuard.init(server, "WorldGuard", new File(plugins, "WorldGuard"), Map.of());
        server.getPluginManager().enablePlugin(worldGuard);
    }

    public Server getServer() {
        return server;
    }

    /** Loads and enables the plug-in whose plugin.yml and classes the loader holds. */
    public Plugin load(ClassLoader loader) throws Exception {
        return server.loadPlugin(loader);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.getScheduler().tick();
    }

    /** Disables the plug-ins, the last loaded first. */
    public void stop() {
        Plugin[] plugins = server.getPluginManager().getPlugins();
        for (int i = plugins.length - 1; i >= 0; i--) server.getPluginManager().disablePlugin(plugins[i]);
    }

    /** Runs one console line; a line that cannot be run is answered, not thrown. */
    public void run(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty() || w[0].startsWith("#")) return;
        try {
            switch (w[0]) {
                // Each join puts the player at the same fixed spot in "world", while a real server
                // puts a returning player back where they last left.
                case "join" -> server.join(w[1], new Location(world, 0.5, 64, 0.5));
                case "op" -> player(w[1]).setOp(true);
                case "perm" -> player(w[1]).addPermission(w[2]);
                case "as" -> server.dispatchCommand(player(w[1]), rest(line, 2));
                case "console" -> server.dispatchCommand(server.getConsoleSender(), rest(line, 1));
                case "tab" -> server.print("[tab] " + String.join(", ", server.tabComplete(player(w[1]), rest(line, 2))));
                case "click" -> click(player(w[1]), Integer.parseInt(w[2]));
                case "close" -> player(w[1]).closeInventory();
                case "hold" -> player(w[1]).getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
                case "use" -> {
                    ItemStack item = player(w[1]).getInventory().getItemInMainHand();
                    call(new PlayerInteractEvent(player(w[1]), Action.RIGHT_CLICK_BLOCK, item.getType().isAir() ? null : item, block(w), EquipmentSlot.HAND));
                }
                case "place" -> place(player(w[1]), block(w));
                case "break" -> {
                    // Only the block turns to air; a real server also drops the block's items when
                    // the break goes through, but nothing drops here.
                    if (!call(new BlockBreakEvent(block(w), player(w[1]))).isCancelled()) block(w).setType(org.bukkit.Material.AIR);
                }
                case "move" -> {
                    Player player = player(w[1]);
                    Location from = player.getLocation();
                    Location to = new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]),
                            w.length > 6 ? Float.parseFloat(w[5]) : from.getYaw(), w.length > 6 ? Float.parseFloat(w[6]) : from.getPitch());
                    if (!call(new PlayerMoveEvent(player, from, to)).isCancelled()) player.setLocation(to);
                }
                // The position is set directly, so no PlayerTeleportEvent is fired, unlike
                // Player.teleport on a real server, which fires one and lets listeners cancel it.
                case "teleport" -> player(w[1]).setLocation(new Location(server.createWorld(w[2]),
                        Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5])));
                case "look" -> look(player(w[1]), block(w));
                case "craft" -> craft(player(w[1]), Integer.parseInt(w[2]));
                case "die" -> {
                    player(w[1]).setHealth(0);
                    server.print(w[1] + " died");
                    call(new PlayerDeathEvent(player(w[1])));
                }
                case "quit" -> {
                    Player player = player(w[1]);
                    call(new PlayerQuitEvent(player));
                    server.leave(player);
                }
                case "inv" -> {
                    Player player = player(w[1]);
                    for (int slot = 0; slot < 36; slot++) show("[" + w[1] + " inv] ", slot, player.getInventory().getItem(slot));
                }
                case "view" -> view(player(w[1]));
                case "block" -> server.print("block " + w[1] + " " + w[2] + " " + w[3] + ": " + world.getBlockAt(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])).getType());
                case "region" -> WorldGuard.getInstance().getPlatform().getRegionContainer().defineCuboid(world.getName(), w[1],
                        Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5]), Integer.parseInt(w[6]), Integer.parseInt(w[7]));
                case "wait" -> {
                    for (long i = Math.round(Double.parseDouble(w[1]) * 20); i > 0; i--) {
                        tick(1);
                        Thread.sleep(50L);
                    }
                }
                default -> server.print("Unknown console line: " + line);
            }
        } catch (RuntimeException | InterruptedException e) {
            server.print("Cannot run \"" + line.trim() + "\": " + e);
        }
    }

    private static String rest(String line, int words) {
        return line.stripLeading().split(" +", words + 1)[words];
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private Block block(String[] w) {
        return world.getBlockAt(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
    }

    private <T extends Event> T call(T event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    /** Unless a listener cancels it, the item clicked in the top inventory moves into the player's. */
    private void click(Player player, int rawSlot) {
        InventoryView view = player.getOpenInventory();
        if (view == null) throw new IllegalStateException(player.getName() + " has no open inventory");
        InventoryClickEvent event = call(new InventoryClickEvent(view, rawSlot, false));
        ItemStack item = event.getCurrentItem();
        if (event.isCancelled() || item == null || event.getClickedInventory() != view.getTopInventory() || player.getOpenInventory() != view) return;
        view.getTopInventory().setItem(rawSlot, null);
        // Only moving the clicked item into the player's inventory is modelled, not a real
        // server's other kinds of click; any part that does not fit goes back into the clicked
        // slot.
        for (ItemStack leftover : player.getInventory().addItem(item).values()) view.getTopInventory().setItem(rawSlot, leftover);
    }

    /** Unless a listener cancels it, the block takes the held item's material and one item is used. */
    private void place(Player player, Block block) {
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item.getType().isAir()) throw new IllegalStateException(player.getName() + " holds nothing");
        if (call(new BlockPlaceEvent(block, item, player, EquipmentSlot.HAND)).isCancelled()) return;
        block.setType(item.getType());
        // One item is used in every case, while a real server uses none when the player is in
        // creative mode.
        item.setAmount(item.getAmount() - 1);
    }

    /** Turns the player's eyes to the centre of the block. */
    private void look(Player player, Block block) {
        Location at = player.getLocation();
        double dx = block.getX() + 0.5 - at.getX();
        double dy = block.getY() + 0.5 - (at.getY() + 1.62);
        double dz = block.getZ() + 0.5 - at.getZ();
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        player.setLocation(new Location(world, at.getX(), at.getY(), at.getZ(), yaw, pitch));
    }

    /**
     * The stack in that slot put alone in a crafting grid. The stand-in knows no recipes: the
     * ingredient's plain material stands for the result until a listener changes it.
     */
    private void craft(Player player, int slot) {
        ItemStack stack = player.getInventory().getItem(slot);
        CraftingInventory grid = new CraftingInventory();
        grid.setItem(1, stack);
        grid.setResult(stack == null ? null : new ItemStack(stack.getType()));
        call(new PrepareItemCraftEvent(grid));
        ItemStack result = grid.getResult();
        server.print("[" + player.getName() + "] craft result: " + (result == null ? "AIR" : result.getType() + " x" + result.getAmount()));
        boolean cancelled = call(new CraftItemEvent(grid, player)).isCancelled();
        server.print("[" + player.getName() + "] " + (cancelled ? "craft cancelled" : "crafted"));
    }

    private void view(Player player) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            server.print("[" + player.getName() + " view] nothing open");
            return;
        }
        Inventory top = view.getTopInventory();
        server.print("[" + player.getName() + " view] \"" + view.getTitle() + "\" (" + top.getSize() + ")");
        for (int slot = 0; slot < top.getSize(); slot++) show("[" + player.getName() + " view] ", slot, top.getItem(slot));
    }

    private void show(String prefix, int slot, ItemStack item) {
        if (item == null) return;
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        server.print(prefix + slot + ": " + item.getType() + " x" + item.getAmount()
                + (meta != null && meta.getDisplayName() != null ? " \"" + meta.getDisplayName() + "\"" : "")
                + (meta != null && meta.getLore() != null ? " " + meta.getLore() : ""));
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar rprobbery-stubs-1.0.0-server.jar <plug-in jar>");
            System.exit(2);
        }
        StandInServer standIn = new StandInServer(new File("."), System.out::println);
        standIn.load(new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader()));
        BlockingQueue<List<String>> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(List.of(line));
            } catch (java.io.IOException ignored) {
                // The end of the input is handled below, however it came.
            }
            lines.add(List.of());
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            standIn.tick(1);
            Thread.sleep(50L);
            List<String> line = lines.poll();
            if (line == null) continue;
            if (line.isEmpty() || line.get(0).trim().equals("stop")) break;
            standIn.run(line.get(0));
        }
        standIn.stop();
        System.exit(0);
    }
}
