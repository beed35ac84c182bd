/*
 * Shows a 45-slot chest menu with one start button for a chosen robbery, and when the button is
 * clicked rechecks crew requirements before asking the session manager to start it. openMenus
 * links each viewer to the robbery id whose menu they have open. The click, drag and close
 * handlers use that map, together with the 45-slot size, to recognise the menu. Clicks and drags
 * in that view are cancelled so items cannot be moved, and the entry is removed when a view closes
 * or the button is used.
 */
package com.torvivik.rprobbery;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class RobberyStartMenu implements Listener {
    private final RPRobbery plugin;
    /**
     * Viewer UUID to the robbery id as returned by the definition's getId, without lowercasing.
     */
    private final Map<UUID, String> openMenus = new ConcurrentHashMap<>();

    public RobberyStartMenu(RPRobbery plugin) {
        this.plugin = plugin;
        // The menu registers itself as a listener when constructed.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void open(Player player, RobberyManager.RobberyDefinition robbery) {
        String title = color(plugin.getConfig().getString("menu.title", "&8Start: &c{robbery}")).replace("{robbery}", robbery.getDisplayName());
        Inventory inventory = Bukkit.createInventory(null, 45, title);

        // Falls back to an emerald when the configured name matches no material or one that is not
        // an item.
        Material material = Material.matchMaterial(plugin.getConfig().getString("menu.start-item.material", "EMERALD"));
        if (material == null || !material.isItem()) {
            material = Material.EMERALD;
        }
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(color(plugin.getConfig().getString("menu.start-item.name", "&aStart Robbery")));
            meta.setLore(Arrays.asList(
                    color("&7Robbery: &f" + robbery.getDisplayName()),
                    color("&eClick to attempt to start.")
            ));
            item.setItemMeta(meta);
        }

        // Any slot outside 0 to 44 falls back to 22, the centre of the 5x9 grid (row 2 * 9 +
        // column 4).
        int configuredSlot = plugin.getConfig().getInt("menu.start-item.slot", 22);
        if (configuredSlot < 0 || configuredSlot >= inventory.getSize()) {
            configuredSlot = 22;
        }
        inventory.setItem(configuredSlot, item);

        // Opening closes a view that was open, and that close clears the entry, so it is put after.
        player.openInventory(inventory);
        openMenus.put(player.getUniqueId(), robbery.getId());
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        String robberyId = openMenus.get(player.getUniqueId());
        if (robberyId == null) {
            return;
        }
        // The recorded entry alone is not enough; the top inventory must also have the menu's 45
        // slots.
        if (event.getView().getTopInventory().getSize() != 45) {
            return;
        }
        // Cancelled before the clicked-inventory check, so clicks in the player's own inventory,
        // such as shift-clicks, are blocked too.
        event.setCancelled(true);
        if (event.getClickedInventory() == null || event.getClickedInventory() != event.getView().getTopInventory()) {
            return;
        }
        int configuredSlot = plugin.getConfig().getInt("menu.start-item.slot", 22);
        if (configuredSlot < 0 || configuredSlot >= event.getView().getTopInventory().getSize()) {
            configuredSlot = 22;
        }
        // Raw slots 0 to 44 belong to the top inventory, so the raw slot equals the menu index
        // here.
        if (event.getRawSlot() != configuredSlot) {
            return;
        }
        player.closeInventory();
        // The close handler also clears this entry; the removal is repeated here.
        openMenus.remove(player.getUniqueId());

        RobberyManager.RobberyDefinition robbery = plugin.getRobberyManager().getRobbery(robberyId);
        if (robbery == null) {
            player.sendMessage(color(plugin.getConfigManager().getMessages().getString("messages.prefix", "&8[&cRP Robbery&8] ")
                    + plugin.getConfigManager().getMessages().getString("messages.robbery-not-found", "&cThis robbery is not configured.")));
            return;
        }
        CrewManager.Crew crew = plugin.getCrewManager().getCrew(player.getUniqueId());
        String prefix = plugin.getConfigManager().getMessages().getString("messages.prefix", "&8[&cRP Robbery&8] ");
        if (crew == null) {
            player.sendMessage(color(prefix + plugin.getConfigManager().getMessages().getString("messages.crew-required", "&cYou must create or join a robbery crew first.")));
            return;
        }
        if (!crew.isLeader(player.getUniqueId())) {
            player.sendMessage(color(prefix + plugin.getConfigManager().getMessages().getString("messages.crew-leader-only", "&cOnly the crew leader can start a robbery.")));
            return;
        }
        // Math.max keeps at least one required member even if the config gives 0 or less. The
        // per-robbery key falls back to robbery.default-min-crew-members, then to 4.
        int required = Math.max(1, plugin.getConfigManager().getRobberies().getInt(
                "robberies." + robberyId + ".min-crew-members",
                plugin.getConfig().getInt("robbery.default-min-crew-members", 4)
        ));
        int current = crew.getMemberCount();
        if (current < required) {
            String message = plugin.getConfigManager().getMessages().getString("messages.not-enough-crew", "&cNot enough crew members. Required: {required}, Current: {current}.");
            message = message.replace("{required}", String.valueOf(required)).replace("{current}", String.valueOf(current));
            player.sendMessage(color(prefix + message));
            return;
        }

        // start repeats the leadership and crew-size checks, adds cooldown, police and conflict
        // checks with its own messages, and its result is ignored here.
        plugin.getRobberySessionManager().start(player, robbery, crew);
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (openMenus.containsKey(player.getUniqueId()) && event.getView().getTopInventory().getSize() == 45) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Removes the entry on any inventory close, not only when this menu closes.
        openMenus.remove(event.getPlayer().getUniqueId());
    }

    /**
     * A null config value becomes an empty string, not an exception.
     */
    private String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }
}
