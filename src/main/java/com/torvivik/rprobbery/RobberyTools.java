/*
 * Provides the item catalogue for robberies. Tools carry a tool id and a uses-left count,
 * placeables carry a placeable id, and currency items carry a currency id, all as persistent-data
 * tags. The command opens a two-page chest menu or sends the resource-pack link. Clicking a menu
 * item builds a fresh copy and gives it to the player, with overflow dropped at their feet. Other
 * code spends a tool use through consumeUse and gives currency through giveCurrency. consumeUse
 * keeps the lore and durability bar in step with the remaining uses.
 */
package com.torvivik.rprobbery;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class RobberyTools implements Listener, CommandExecutor, TabCompleter {
    /**
     * The menus are recognised in click and drag events by comparing the view title with these
     * strings.
     */
    private static final String TITLE = ChatColor.DARK_GRAY + "RP Robbery Tools";
    private static final String CURRENCY_TITLE = ChatColor.DARK_GRAY + "RP Robbery Currency";

    private final RPRobbery plugin;
    private final NamespacedKey toolKey;
    /**
     * Holds the remaining uses of a tool as an INTEGER.
     */
    private final NamespacedKey usesKey;
    private final NamespacedKey placeableKey;
    private final NamespacedKey currencyKey;

    public RobberyTools(RPRobbery plugin) {
        this.plugin = plugin;
        this.toolKey = new NamespacedKey(plugin, "robbery_tool");
        this.usesKey = new NamespacedKey(plugin, "robbery_uses_left");
        this.placeableKey = new NamespacedKey(plugin, "robbery_placeable");
        this.currencyKey = new NamespacedKey(plugin, "robbery_currency");
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare command or "help" prints three help lines from the messages config.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sender.sendMessage(msgKey("tools-help-title"));
            sender.sendMessage(msgKey("tools-help-item"));
            sender.sendMessage(msgKey("tools-help-link"));
            return true;
        }

        if (args[0].equalsIgnoreCase("item")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(msgKey("command-player-only"));
                return true;
            }

            if (!player.hasPermission("rprobbery.item")) {
                player.sendMessage(msgKey("command-no-permission"));
                return true;
            }

            openMenu(player);
            return true;
        }

        if (args[0].equalsIgnoreCase("link")) {
            if (!sender.hasPermission("rprobbery.link")) {
                sender.sendMessage(msgKey("command-no-permission"));
                return true;
            }

            // Either an empty value or the literal "CHANGE_ME" counts as not configured.
            String url = plugin.getConfigManager().getIntegrations().getString("resource-pack-url", "").trim();

            if (url.isEmpty() || url.equalsIgnoreCase("CHANGE_ME")) {
                sender.sendMessage(msgKey("resource-pack-not-configured"));
                return true;
            }

            // Players get a clickable, hoverable chat component, while the console only gets the
            // colored URL as plain text.
            if (sender instanceof Player player) {
                // CLICK_EVENT OPEN_URL always triggers a native Minecraft URL confirmation screen.
                TextComponent prompt = new TextComponent(ChatColor.GREEN + "Resource Pack: ");
                TextComponent link = new TextComponent(ChatColor.AQUA + "" + ChatColor.UNDERLINE + url);

                link.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
                link.setHoverEvent(new HoverEvent(
                        HoverEvent.Action.SHOW_TEXT,
                        TextComponent.fromLegacyText(color(plugin.getConfigManager().getMessages().getString(
                                "messages.resource-pack-hover-hint",
                                "&eClick to open the link. Minecraft will ask for confirmation."
                        )))
                ));

                prompt.addExtra(link);
                player.spigot().sendMessage(prompt);
                player.sendMessage(msgKey("resource-pack-click-hint"));
            } else {
                sender.sendMessage(msgKey("resource-pack-label") + color(url));
            }

            return true;
        }

        sender.sendMessage(msgKey("command-usage"));
        return true;
    }

    private void openMenu(Player player) {
        // The menu has 27 slots. Tools sit in 10 and 12, placeables in 14–16, the info book in 22,
        // and the next-page arrow in 26.
        Inventory inv = Bukkit.createInventory(null, 27, TITLE);

        inv.setItem(10, createTool("lockpick"));
        inv.setItem(12, createTool("drill"));

        inv.setItem(14, createPlaceable("bank_door"));
        inv.setItem(15, createPlaceable("jewelry_table"));
        inv.setItem(16, createPlaceable("money_table"));

        ItemStack info = new ItemStack(Material.BOOK);
        ItemMeta meta = info.getItemMeta();
        meta.setDisplayName(color("&eRobbery Items"));
        meta.setLore(Arrays.asList(
                color("&7Click an item to receive one."),
                color("&7Tools break when durability reaches zero."),
                color("&cTools cannot be repaired."),
                color("&7Placeable: Bank Door, Jewelry Table, Money Table."),
                color("&7Use the arrow to view currency items.")
        ));
        info.setItemMeta(meta);
        inv.setItem(22, info);

        // The arrow has no tag, so onMenuClick recognises it only by its ARROW material.
        inv.setItem(26, createNavigationItem(
                Material.ARROW,
                "&aNext Page",
                "&7Open the currency items page."
        ));

        player.openInventory(inv);
    }

    private void openCurrencyMenu(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, CURRENCY_TITLE);

        // This page offers only cash and gold; cash_box and gold_watch items are made only through
        // createCurrencyItem.
        inv.setItem(11, createCurrency(Material.EMERALD, "Cash"));
        inv.setItem(15, createCurrency(Material.GOLD_INGOT, "Gold"));

        ItemStack info = new ItemStack(Material.BOOK);
        ItemMeta meta = info.getItemMeta();
        meta.setDisplayName(color("&eCurrency Items"));
        meta.setLore(Arrays.asList(
                color("&7Click an item to receive one."),
                color("&7Cash and Gold only."),
                color("&8The underlying Minecraft materials are preserved.")
        ));
        info.setItemMeta(meta);
        inv.setItem(22, info);

        // The previous-page arrow sits in slot 18, the bottom-left of the 27-slot menu.
        inv.setItem(18, createNavigationItem(
                Material.ARROW,
                "&ePrevious Page",
                "&7Return to the robbery items page."
        ));

        player.openInventory(inv);
    }

    private ItemStack createNavigationItem(Material material, String name, String description) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(color(name));
        meta.setLore(Collections.singletonList(color(description)));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The tag value comes from the display name, so "Cash Box" is stored as "cash_box" and matches
     * the ids used in createCurrencyItem and onMenuClick.
     */
    private ItemStack createCurrency(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        meta.setDisplayName(color("&a" + name));
        meta.setLore(Arrays.asList(
                color("&7RP Robbery currency item"),
                color("&7Name: &f" + name),
                color("&8Custom item identifier")
        ));
        meta.getPersistentDataContainer().set(
                currencyKey,
                PersistentDataType.STRING,
                name.toLowerCase().replace(' ', '_')
        );

        item.setItemMeta(meta);
        return item;
    }

    /**
     * Returns null for a null or unknown id or for an amount of zero or less. The amount is capped
     * at the material's max stack, so asking for 100 cash gives a single stack of 64 emeralds.
     */
    public ItemStack createCurrencyItem(String currencyId, int amount) {
        if (currencyId == null || amount <= 0) return null;

        Material material;
        String name;

        switch (currencyId.toLowerCase()) {
            case "cash" -> {
                material = Material.EMERALD;
                name = "Cash";
            }
            case "cash_box" -> {
                material = Material.EMERALD_BLOCK;
                name = "Cash Box";
            }
            case "gold" -> {
                material = Material.GOLD_INGOT;
                name = "Gold";
            }
            case "gold_watch" -> {
                material = Material.GOLD_NUGGET;
                name = "Gold Watch";
            }
            default -> {
                return null;
            }
        }

        ItemStack item = createCurrency(material, name);
        item.setAmount(Math.min(amount, item.getMaxStackSize()));
        return item;
    }

    /**
     * Splits a large amount into full stacks. For example, 150 with a max stack of 64 gives stacks
     * of 64, 64 and 22, each added to the inventory or dropped if it does not fit.
     */
    public void giveCurrency(Player player, String currencyId, int amount) {
        if (player == null || amount <= 0) return;

        // Built only to check the id and learn the max stack size; an unknown id gives nothing.
        ItemStack template = createCurrencyItem(currencyId, 1);
        if (template == null) return;

        int maxStack = template.getMaxStackSize();
        int remaining = amount;

        while (remaining > 0) {
            int stackAmount = Math.min(remaining, maxStack);
            ItemStack stack = createCurrencyItem(currencyId, stackAmount);
            giveItem(player, stack);
            remaining -= stackAmount;
        }
    }

    /**
     * Builds a tool with its configured uses stored both in the tag and in the lore. An unknown id
     * throws IllegalArgumentException. The id is stored exactly as passed, while the switch
     * matches it lowercased.
     */
    private ItemStack createTool(String id) {
        Material material;
        String name;
        int maxUses;

        switch (id.toLowerCase()) {
            case "lockpick" -> {
                material = Material.IRON_SHOVEL;
                name = "&fLockpick";
                maxUses = maxUses("lockpick", 20);
            }
            case "drill" -> {
                material = Material.DIAMOND_PICKAXE;
                name = "&bDrill";
                maxUses = maxUses("drill", 500);
            }
            default -> throw new IllegalArgumentException("Unknown robbery tool: " + id);
        }

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        meta.setDisplayName(color(name));
        meta.setLore(Arrays.asList(
                color("&7RP Robbery tool"),
                color("&eUses left: &f" + maxUses),
                color("&cNot repairable")
        ));
        meta.getPersistentDataContainer().set(toolKey, PersistentDataType.STRING, id);
        meta.getPersistentDataContainer().set(usesKey, PersistentDataType.INTEGER, maxUses);

        item.setItemMeta(meta);
        // With uses left equal to total, the computed damage is zero, so a new tool shows a full
        // durability bar.
        updateDamage(item, maxUses, maxUses);
        return item;
    }

    private ItemStack createPlaceable(String id) {
        Material material;
        String name;
        String description;

        switch (id.toLowerCase(Locale.ROOT)) {
            case "bank_door" -> {
                material = Material.IRON_BLOCK;
                name = "&6Bank Door";
                description = "&7Place to construct a bank door.";
            }

            case "jewelry_table" -> {
                material = Material.RED_GLAZED_TERRACOTTA;
                name = "&cJewelry Table";
                description = "&7Place a jewelry loot target.";
            }

            case "money_table" -> {
                material = Material.BLACK_GLAZED_TERRACOTTA;
                name = "&aMoney Table";
                description = "&7Place a money loot target.";
            }

            default -> throw new IllegalArgumentException("Unknown robbery item: " + id);
        }

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        meta.setDisplayName(color(name));
        meta.setLore(Arrays.asList(
                color("&7RP Robbery item"),
                color(description)
        ));
        meta.getPersistentDataContainer().set(placeableKey, PersistentDataType.STRING, id);

        item.setItemMeta(meta);
        return item;
    }

    /**
     * Reads "tools.<id>.max-uses" from the items config and floors it at 1, so a zero or negative
     * setting still gives a one-use tool.
     */
    private int maxUses(String id, int fallback) {
        return Math.max(1, plugin.getConfigManager().getItems().getInt("tools." + id + ".max-uses", fallback));
    }

    /**
     * Shows the spent fraction of uses on the item's vanilla durability bar. Damage is capped at
     * maxDurability − 1 so the bar never reaches the breaking point. For example, with a max
     * durability of 250, 20 total uses and 15 left: used is 5, 5/20 × 249 = 62.25, and the damage
     * is set to 62.
     */
    private void updateDamage(ItemStack item, int usesLeft, int totalUses) {
        if (item == null || !item.hasItemMeta()) return;

        ItemMeta meta = item.getItemMeta();
        if (!(meta instanceof Damageable damageable)) return;

        int maxDamage = item.getType().getMaxDurability();
        // Materials with no durability are skipped, so the lore remains the only display of uses
        // left.
        if (maxDamage <= 0) return;

        int used = totalUses - usesLeft;
        // totalUses comes from maxUses and is at least 1, so the division is always defined.
        int damage = (int) ((used / (double) totalUses) * (maxDamage - 1));

        damageable.setDamage(Math.min(maxDamage - 1, damage));
        item.setItemMeta(meta);
    }

    @EventHandler
    public void onMenuClick(InventoryClickEvent event) {
        String title = event.getView().getTitle();
        boolean toolsMenu = TITLE.equals(title);
        boolean currencyMenu = CURRENCY_TITLE.equals(title);

        if (!toolsMenu && !currencyMenu) return;

        // Cancelled before the inventory check, so clicks in the player's own inventory are
        // blocked too while either menu is open.
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Only clicks in the menu itself hand out items.
        if (event.getClickedInventory() == null || event.getClickedInventory() != event.getView().getTopInventory()) return;

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || !clicked.hasItemMeta()) return;

        ItemMeta meta = clicked.getItemMeta();
        PersistentDataContainer data = meta.getPersistentDataContainer();

        // Currency is checked first. The reward is rebuilt from the clicked item's material and
        // name rather than copied.
        if (data.has(currencyKey, PersistentDataType.STRING)) {
            String currencyId = data.get(currencyKey, PersistentDataType.STRING);
            String currencyName = switch (currencyId) {
                case "cash" -> "Cash";
                case "cash_box" -> "Cash Box";
                case "gold" -> "Gold";
                case "gold_watch" -> "Gold Watch";
                default -> null;
            };
            // An unrecognised currency tag gives nothing.
            if (currencyName == null) return;

            ItemStack reward = createCurrency(clicked.getType(), currencyName);
            giveItem(player, reward);
            player.sendMessage(msg("&aYou received: &f" + currencyName + "&a."));
            return;
        }

        if (toolsMenu && clicked.getType() == Material.ARROW) {
            openCurrencyMenu(player);
            return;
        }

        if (currencyMenu && clicked.getType() == Material.ARROW) {
            openMenu(player);
            return;
        }

        // The info book carries neither tag, so clicking it falls through to the final return and
        // gives nothing.
        String toolId = data.get(toolKey, PersistentDataType.STRING);
        String placeableId = data.get(placeableKey, PersistentDataType.STRING);

        ItemStack reward;
        String rewardName;

        if (toolId != null) {
            // A fresh tool always has full uses, whatever is shown in the menu.
            reward = createTool(toolId);
            rewardName = switch (toolId) {
                case "lockpick" -> "Lockpick";
                case "drill" -> "Drill";
                default -> "Unknown Tool";
            };
        } else if (placeableId != null) {
            reward = createPlaceable(placeableId);
            rewardName = switch (placeableId) {
                case "bank_door" -> "Bank Door";
                case "jewelry_table" -> "Jewelry Table";
                case "money_table" -> "Money Table";
                default -> "Unknown Item";
            };
        } else {
            return;
        }

        giveItem(player, reward);
        player.sendMessage(msg("&aYou received: &f" + rewardName + "&a."));
    }

    /**
     * addItem returns the part that did not fit, and each leftover stack is dropped at the
     * player's location.
     */
    private void giveItem(Player player, ItemStack item) {
        for (ItemStack leftover : player.getInventory().addItem(item).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }
    }

    @EventHandler
    public void onMenuDrag(InventoryDragEvent event) {
        String title = event.getView().getTitle();

        // Drags are cancelled in both menus so items cannot be dragged into or out of them.
        if (TITLE.equals(title) || CURRENCY_TITLE.equals(title)) {
            event.setCancelled(true);
        }
    }

    /**
     * Returns false for items without both a tool id and a uses count, or with an unknown id.
     * Otherwise it spends one use and returns true, including when the tool breaks. The total is
     * read from config on each call, so the durability bar scales to the current max-uses. For
     * example, a lockpick with 5 left is saved with 4, while one with 1 left breaks.
     */
    public boolean consumeUse(Player player, ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;

        ItemMeta meta = item.getItemMeta();
        String id = meta.getPersistentDataContainer().get(toolKey, PersistentDataType.STRING);
        Integer left = meta.getPersistentDataContainer().get(usesKey, PersistentDataType.INTEGER);

        if (id == null || left == null) return false;

        int total;
        switch (id) {
            case "lockpick" -> total = maxUses(id, 20);
            case "drill" -> total = maxUses(id, 500);
            default -> total = -1;
        }

        // Unknown tool ids set total to -1, so they are rejected here without changing the item.
        if (total < 1) return false;

        left--;

        if (left <= 0) {
            player.sendMessage(msg("&cYour " + id + " broke. You need to obtain another one."));
            // Setting the amount to 0 empties the given stack instead of saving a count of zero.
            item.setAmount(0);
            return true;
        }

        // Tag, lore and then damage are updated, and the meta is written back before updateDamage
        // so it reads the new values.
        meta.getPersistentDataContainer().set(usesKey, PersistentDataType.INTEGER, left);
        meta.setLore(Arrays.asList(
                color("&7RP Robbery tool"),
                color("&eUses left: &f" + left),
                color("&cNot repairable")
        ));

        item.setItemMeta(meta);
        updateDamage(item, left, total);
        return true;
    }

    /**
     * A key missing from the messages config shows up in chat as "Missing message: <key>" instead
     * of blank text.
     */
    private String msgKey(String key) {
        String prefix = plugin.getConfigManager().getMessages().getString("messages.prefix", "&8[&cRP Robbery&8] ");
        String value = plugin.getConfigManager().getMessages().getString("messages." + key, "&cMissing message: " + key);
        return color(prefix + value);
    }

    private String msg(String text) {
        return color(plugin.getConfigManager().getMessages().getString("messages.prefix", "&8[&cRP Robbery&8] ") + text);
    }

    private String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Completes only the first argument by case-insensitive prefix, so "li" gives "link"; later
     * arguments get no suggestions.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return Arrays.asList("item", "link", "help").stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .toList();
        }

        return Collections.emptyList();
    }
}
