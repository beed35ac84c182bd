/* Stand-in for the Bukkit API: the materials this plug-in names, with block, stack size and durability. */
package org.bukkit;

import java.util.Locale;

/**
 * Only the materials listed here exist, so matchMaterial gives null for any other name, where
 * Bukkit finds every game material.
 */
public enum Material {
    AIR(true, 64, 0),
    IRON_BLOCK(true, 64, 0),
    GOLD_BLOCK(true, 64, 0),
    EMERALD_BLOCK(true, 64, 0),
    SEA_LANTERN(true, 64, 0),
    POLISHED_ANDESITE(true, 64, 0),
    POLISHED_BLACKSTONE_BRICKS(true, 64, 0),
    CHISELED_POLISHED_BLACKSTONE(true, 64, 0),
    RED_GLAZED_TERRACOTTA(true, 64, 0),
    ORANGE_GLAZED_TERRACOTTA(true, 64, 0),
    BLACK_GLAZED_TERRACOTTA(true, 64, 0),
    LIME_STAINED_GLASS_PANE(true, 64, 0),
    ORANGE_STAINED_GLASS_PANE(true, 64, 0),
    EMERALD(false, 64, 0),
    DIAMOND(false, 64, 0),
    GOLD_INGOT(false, 64, 0),
    GOLD_NUGGET(false, 64, 0),
    PAPER(false, 64, 0),
    BOOK(false, 64, 0),
    ARROW(false, 64, 0),
    IRON_SHOVEL(false, 1, 250),
    DIAMOND_PICKAXE(false, 1, 1561);

    private final boolean block;
    private final int maxStackSize;
    private final short maxDurability;

    Material(boolean block, int maxStackSize, int maxDurability) {
        this.block = block;
        this.maxStackSize = maxStackSize;
        this.maxDurability = (short) maxDurability;
    }

    public boolean isAir() { return this == AIR; }
    public boolean isBlock() { return block; }
    public boolean isItem() { return this != AIR; }
    public int getMaxStackSize() { return maxStackSize; }
    public short getMaxDurability() { return maxDurability; }

    public static Material matchMaterial(String name) {
        String filtered = name.startsWith("minecraft:") ? name.substring(10) : name;
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        for (Material material : values()) if (material.name().equals(filtered)) return material;
        return null;
    }
}
