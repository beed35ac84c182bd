/* Stand-in for the Bukkit API: a player placing the stack in a hand as a block. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends Event {
    private final Block placed;
    private final ItemStack itemInHand;
    private final Player player;
    private final EquipmentSlot hand;

    /**
     * Unlike Bukkit, no replaced state, placed-against block or canBuild flag is kept.
     */
    public BlockPlaceEvent(Block placed, ItemStack itemInHand, Player player, EquipmentSlot hand) {
        this.placed = placed;
        this.itemInHand = itemInHand;
        this.player = player;
        this.hand = hand;
    }

    public Block getBlockPlaced() { return placed; }
    public ItemStack getItemInHand() { return itemInHand; }
    public Player getPlayer() { return player; }
    public EquipmentSlot getHand() { return hand; }
}
