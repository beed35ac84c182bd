/* Stand-in for the Bukkit API: an item's display name, lore, damage and persistent data; the meta of a damageable material is a Damageable. */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.persistence.PersistentDataContainer;

/**
 * Unlike Bukkit, where ItemMeta is an interface, this stub's ItemMeta is a class.
 */
public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private int damage;
    private PersistentDataContainer container = new PersistentDataContainer();

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    /**
     * Any meta here takes damage, while in Bukkit only Damageable meta does.
     */
    public void setDamage(int damage) { this.damage = damage; }
    public PersistentDataContainer getPersistentDataContainer() { return container; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.setLore(lore);
            copy.container = container.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ItemMeta other && Objects.equals(displayName, other.displayName) && Objects.equals(lore, other.lore)
                && damage == other.damage && container.equals(other.container);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, damage, container);
    }

    /** The meta of a material with durability. */
    public static class Damaged extends ItemMeta implements Damageable {
    }
}
