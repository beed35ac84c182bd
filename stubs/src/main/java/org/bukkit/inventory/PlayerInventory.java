/* Stand-in for the Bukkit API: a player's 36 slots (0 to 8 the hotbar), the selected main-hand slot and the off hand. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class PlayerInventory extends Inventory {
    private ItemStack offHand;
    private int heldItemSlot;

    public PlayerInventory(Player player) {
        super(null, 36, "Inventory");
    }

    /** The stack held, not a copy; an empty hand gives air. */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldItemSlot);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }

    public ItemStack getItemInOffHand() {
        if (offHand != null && offHand.getAmount() <= 0) offHand = null;
        return offHand == null ? new ItemStack(Material.AIR) : offHand;
    }

    public void setItemInOffHand(ItemStack item) {
        offHand = item;
    }

    public void setHeldItemSlot(int slot) { heldItemSlot = slot; }
}
