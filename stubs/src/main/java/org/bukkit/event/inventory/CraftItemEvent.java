/* Stand-in for the Bukkit API: a player taking the result of a crafting grid. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.CraftingInventory;

public class CraftItemEvent extends Event {
    private final CraftingInventory inventory;
    private final HumanEntity whoClicked;

    public CraftItemEvent(CraftingInventory inventory, HumanEntity whoClicked) {
        this.inventory = inventory;
        this.whoClicked = whoClicked;
    }

    public CraftingInventory getInventory() { return inventory; }
    public HumanEntity getWhoClicked() { return whoClicked; }
}
