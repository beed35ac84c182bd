/* Stand-in for the Bukkit API: a crafting grid, slot 0 the result and slots 1 to 9 the matrix. */
package org.bukkit.inventory;

import java.util.Arrays;

public class CraftingInventory extends Inventory {
    public CraftingInventory() {
        super(null, 10, "Crafting");
    }

    public ItemStack[] getMatrix() {
        return Arrays.copyOfRange(getContents(), 1, 10);
    }

    public ItemStack getResult() {
        return getItem(0);
    }

    public void setResult(ItemStack result) {
        setItem(0, result);
    }
}
