/* Stand-in for the Bukkit API: what a player's click was. */
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK
}
