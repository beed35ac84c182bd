/* Stand-in for the Bukkit API: an open inventory above the player's own; raw slots number the top first. */
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public class InventoryView {
    private final Inventory top;
    private final Player player;

    public InventoryView(Inventory top, Player player) {
        this.top = top;
        this.player = player;
    }

    public Inventory getTopInventory() { return top; }
    public Player getPlayer() { return player; }
    public String getTitle() { return top.getTitle(); }

    /** The inventory a raw slot lies in, or null outside both. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0) return null;
        if (rawSlot < top.getSize()) return top;
        return rawSlot < top.getSize() + 36 ? player.getInventory() : null;
    }

    /** A raw slot as a slot of its own inventory: the player's storage rows come before the hotbar. */
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        int slot = rawSlot - top.getSize();
        return slot < 27 ? slot + 9 : slot - 27;
    }
}
