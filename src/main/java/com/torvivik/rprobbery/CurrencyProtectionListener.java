/*
 * Stops items tagged as robbery currency from being used in crafting or placed as blocks. An item
 * counts as currency when its persistent data holds a string under "robbery_currency". The
 * listener registers itself when it is constructed.
 */
package com.torvivik.rprobbery;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class CurrencyProtectionListener implements Listener {
    private final NamespacedKey currencyKey;

    public CurrencyProtectionListener(RPRobbery plugin) {
        this.currencyKey = new NamespacedKey(plugin, "robbery_currency");
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    private boolean isCustomCurrency(ItemStack item) {
        // A stack with no item meta cannot carry the tag, so it is never currency.
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return false;
        PersistentDataContainer container = item.getItemMeta().getPersistentDataContainer();
        return container.has(currencyKey, PersistentDataType.STRING);
    }

    private boolean containsCustomCurrency(ItemStack[] items) {
        for (ItemStack item : items) if (isCustomCurrency(item)) return true;
        return false;
    }

    @EventHandler
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        // While the grid holds currency, the result slot is emptied. onCraft cancels any craft
        // that still fires and tells the player why.
        if (containsCustomCurrency(event.getInventory().getMatrix())) event.getInventory().setResult(new ItemStack(Material.AIR));
    }

    @EventHandler
    public void onCraft(CraftItemEvent event) {
        if (containsCustomCurrency(event.getInventory().getMatrix())) {
            event.setCancelled(true);
            if (event.getWhoClicked() instanceof Player player) player.sendMessage("§cCustom currency cannot be used in crafting.");
        }
    }


    @EventHandler
    public void onCurrencyPlace(BlockPlaceEvent event) {
        // Placement of a tagged item is cancelled, so the item stays in the player's hand.
        if (!isCustomCurrency(event.getItemInHand())) return;
        event.setCancelled(true);
        event.getPlayer().sendMessage("§cCustom currency items cannot be placed as blocks.");
    }
}
