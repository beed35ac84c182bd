/* Stand-in for the Bukkit API: a numbered set of slots; a stack whose amount fell to 0 leaves its slot empty. */
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    private final ItemStack[] items;
    private final String title;

    /**
     * The holder argument is dropped and never stored, whereas Bukkit keeps it and returns it from
     * getHolder.
     */
    public Inventory(InventoryHolder holder, int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public String getTitle() { return title; }
    public int getSize() { return items.length; }

    public ItemStack getItem(int slot) {
        if (items[slot] != null && items[slot].getAmount() <= 0) items[slot] = null;
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) contents[i] = getItem(i);
        return contents;
    }

    /** Fills similar stacks first, then empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int index = 0; index < add.length; index++) {
            int remaining = add[index].getAmount();
            for (int pass = 0; pass < 2 && remaining > 0; pass++) {
                for (int slot = 0; slot < items.length && remaining > 0; slot++) {
                    ItemStack current = getItem(slot);
                    if (pass == 0 && current != null && current.isSimilar(add[index])) {
                        int moved = Math.min(remaining, current.getMaxStackSize() - current.getAmount());
                        if (moved > 0) current.setAmount(current.getAmount() + moved);
                        remaining -= Math.max(0, moved);
                    } else if (pass == 1 && current == null) {
                        ItemStack stack = add[index].clone();
                        stack.setAmount(Math.min(remaining, stack.getMaxStackSize()));
                        items[slot] = stack;
                        remaining -= stack.getAmount();
                    }
                }
            }
            if (remaining > 0) {
                ItemStack rest = add[index].clone();
                rest.setAmount(remaining);
                leftover.put(index, rest);
            }
        }
        return leftover;
    }
}
