/* Stand-in for the Bukkit API: item meta that carries damage. */
package org.bukkit.inventory.meta;

public interface Damageable {
    void setDamage(int damage);
}
