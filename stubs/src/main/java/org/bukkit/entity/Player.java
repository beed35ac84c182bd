/*
 * Stand-in for the Bukkit API: an online player of the stand-in server. What it receives is shown
 * as "[Name] text" (chat) and "[Name action bar] text". Its inventory hands out the stacks it
 * holds, so changing a handed-out stack changes what the player holds.
 */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class Player implements HumanEntity, OfflinePlayer {
    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private final Set<String> permissions = new HashSet<>();
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Spigot spigot = new Spigot();
    private Location location;
    private double health = 20.0;
    private boolean op;
    private boolean online = true;
    private InventoryView openView;

    public Player(Server server, String name, Location location) {
        this.server = server;
        this.name = name;
        // The id an offline-mode server gives this name, so it stays the same across restarts.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uniqueId; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public void setOp(boolean op) { this.op = op; }
    public void addPermission(String node) { permissions.add(node); }

    @Override
    public boolean hasPermission(String node) {
        return op || permissions.contains(node);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    public Spigot spigot() {
        return spigot;
    }

    public Location getLocation() { return location.clone(); }
    public void setLocation(Location location) { this.location = location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public double getHealth() { return health; }
    public void setHealth(double health) { this.health = health; }
    public boolean isDead() { return health <= 0.0; }
    public PlayerInventory getInventory() { return inventory; }
    public InventoryView getOpenInventory() { return openView; }

    /** Opens the inventory; a view that was open is closed first, with its InventoryCloseEvent. */
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        openView = new InventoryView(top, this);
        server.print("[" + name + "] opened \"" + top.getTitle() + "\" (" + top.getSize() + ")");
        return openView;
    }

    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) return;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
        if (openView == view) openView = null;
    }

    /** Steps from the eyes along the look direction to the first block that is not air. */
    public Block getTargetBlockExact(int maxDistance) {
        double yaw = Math.toRadians(location.getYaw());
        double pitch = Math.toRadians(location.getPitch());
        double dx = -Math.sin(yaw) * Math.cos(pitch);
        double dy = -Math.sin(pitch);
        double dz = Math.cos(yaw) * Math.cos(pitch);
        for (double step = 0; step <= maxDistance; step += 0.05) {
            Location point = location.clone().add(dx * step, 1.62 + dy * step, dz * step);
            if (!point.getBlock().getType().isAir()) return point.getBlock();
        }
        return null;
    }

    public void playSound(Location location, String sound, float volume, float pitch) {
        server.print("[" + name + "] hears " + sound);
    }

    /** Chat components: shown as their text, with what a click does. */
    public class Spigot {
        public void sendMessage(BaseComponent... components) {
            sendMessage(ChatMessageType.CHAT, components);
        }

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            StringBuilder text = new StringBuilder(TextComponent.toLegacyText(components));
            for (BaseComponent component : components) clicks(component, text);
            server.print("[" + name + (position == ChatMessageType.ACTION_BAR ? " action bar] " : "] ") + text);
        }

        private void clicks(BaseComponent component, StringBuilder text) {
            if (component.getClickEvent() != null) {
                text.append(" <click: ").append(component.getClickEvent().getAction()).append(' ').append(component.getClickEvent().getValue()).append('>');
            }
            if (component.getExtra() != null) for (BaseComponent extra : component.getExtra()) clicks(extra, text);
        }
    }
}
