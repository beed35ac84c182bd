/* Stand-in for the Bukkit API: a world that remembers the material set at each block; air elsewhere. */
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final Map<String, Material> blocks = new HashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getType(int x, int y, int z) {
        return blocks.getOrDefault(x + "," + y + "," + z, Material.AIR);
    }

    public void setType(int x, int y, int z, Material type) {
        if (type.isAir()) blocks.remove(x + "," + y + "," + z);
        else blocks.put(x + "," + y + "," + z, type);
    }

    /** The stand-in has no item entities: the drop is shown to the console. */
    public void dropItemNaturally(Location location, ItemStack item) {
        Bukkit.getServer().print("[" + name + "] " + item.getType() + " x" + item.getAmount() + " dropped at "
                + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
    }
}
