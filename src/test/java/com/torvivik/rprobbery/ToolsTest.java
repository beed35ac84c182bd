package com.torvivik.rprobbery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class ToolsTest extends ServerHarness {

    @Test
    void itemsMenuHandsOutToolsItemsAndCurrency() throws Exception {
        start();
        run("join Alice", "op Alice", "join Bob");
        give(10, 12, 14, 15, 16);
        run("as Alice robbery item", "click Alice 26", "click Alice 11", "click Alice 15", "click Alice 18", "inv Alice",
                "as Bob robbery item", "console robbery item");
        assertSaw("[Alice] opened \"RP Robbery Currency\" (27)", "[Alice inv] 0: IRON_SHOVEL x1 \"Lockpick\" [RP Robbery tool, Uses left: 20",
                "[Alice inv] 1: DIAMOND_PICKAXE x1 \"Drill\" [RP Robbery tool, Uses left: 500", "[Alice inv] 2: IRON_BLOCK x1 \"Bank Door\"",
                "[Alice inv] 3: RED_GLAZED_TERRACOTTA x1 \"Jewelry Table\"", "[Alice inv] 4: BLACK_GLAZED_TERRACOTTA x1 \"Money Table\"",
                "[Alice inv] 5: EMERALD x1 \"Cash\"", "[Alice inv] 6: GOLD_INGOT x1 \"Gold\"",
                "[Bob] [RP Robbery] You do not have permission to use this command.",
                "[console] [RP Robbery] This command can only be used by a player.");
        assertEquals(3, count("[Alice] opened \"RP Robbery Tools\" (27)"));
    }

    @Test
    void linkIsClickableForPlayersPlainForTheConsole() throws Exception {
        write("integrations.yml", "resource-pack-url: https://example.org/pack.zip\n");
        start();
        run("join Alice", "perm Alice rprobbery.link", "join Bob", "as Alice robbery link", "console robbery link", "as Bob robbery link");
        assertSaw("[Alice] Resource Pack: https://example.org/pack.zip <click: OPEN_URL https://example.org/pack.zip>",
                "[Alice] [RP Robbery] Click the link above to open it.", "[console] [RP Robbery] Resource Pack: https://example.org/pack.zip",
                "[Bob] [RP Robbery] You do not have permission to use this command.");
        write("integrations.yml", "resource-pack-url: '  '\n");
        run("console robbery reload", "console robbery link");
        assertSaw("[console] [RP Robbery] The resource pack link is not configured.");
    }

    @Test
    void warrantIsBroadcastWhileARobberyRuns() throws Exception {
        start();
        crew();
        run("perm Bob rprobbery.warrant", "join Carol", "as Bob warrant", "console warrant", "as Carol warrant");
        assertSaw("[Bob] [RP Robbery] There is no active robbery.", "[console] This command can only be used by a player.",
                "[Carol] [RP Robbery] You do not have permission to use this command.");
        run("as Alice robbery start bank", "click Alice 22", "as Bob warrant");
        assertSaw("[Carol] [RP Robbery] SHOOTING WARRANT ISSUED", "[console] [RP Robbery] Police are now authorized to use lethal force",
                "[Bob] [RP Robbery] Shooting warrant issued.");
    }

    @Test
    void currencyCannotBeCraftedWithOrPlaced() throws Exception {
        start();
        run("join Alice", "op Alice");
        give(10, 26, 11);
        run("craft Alice 1", "craft Alice 0", "hold Alice 1", "place Alice 3 64 3");
        assertSaw("[Alice] craft result: AIR", "[Alice] craft cancelled", "[Alice] Custom currency cannot be used in crafting.",
                "[Alice] craft result: IRON_SHOVEL x1", "[Alice] crafted", "[Alice] Custom currency items cannot be placed as blocks.");
        assertEquals(Material.AIR, block(3, 64, 3));
        assertEquals(1, player("Alice").getInventory().getItem(1).getAmount());
    }
}
