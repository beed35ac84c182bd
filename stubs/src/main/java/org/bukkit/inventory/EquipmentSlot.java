/* Stand-in for the Bukkit API: the hand an action was made with. */
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND
}
