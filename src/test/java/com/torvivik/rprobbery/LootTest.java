package com.torvivik.rprobbery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class LootTest extends ServerHarness {

    @Test
    void lockpickUnlocksTheSafeInSixSecondsAndLootIsRecordedOnce() throws Exception {
        start();
        robbery();
        give(10);
        run("hold Alice 0", "use Alice 5 64 5");
        assertSaw("[Alice] opened \"Safe\" (27)");
        assertEquals("Uses left: 19", org.bukkit.ChatColor.stripColor(player("Alice").getInventory().getItem(0).getItemMeta().getLore().get(1)));
        tick(100);
        assertNotSaw("opened \"Robbery Loot\"");
        tick(20);
        assertSaw("[Alice action bar] [RP Robbery] Unlocking the safe: 0s", "[Alice] opened \"Robbery Loot\" (54)");
        takeLoot("Alice");
        takeLoot("Alice");
        assertEquals(1, count("[Alice] [RP Robbery] Loot taken."));
    }

    @Test
    void lockpickUseIsCheckedAndTheToolBreaksAtItsLastUse() throws Exception {
        write("items.yml", "tools:\n  lockpick:\n    max-uses: 2\n");
        start();
        crew();
        run("join Carol");
        give(10, 12);
        run("hold Alice 0", "use Alice 1 64 1", "use Alice 5 64 5", "as Alice robbery start bank", "click Alice 22");
        share("Carol", 0);
        share("Bob", 0);
        run("use Carol 5 64 5", "use Alice 8 64 5", "hold Alice 1", "use Alice 5 64 5", "hold Alice 0", "use Alice 5 64 5", "use Bob 5 64 5");
        assertSaw("[Alice] [RP Robbery] This block is not a configured robbery target.", "[Alice] [RP Robbery] This robbery has not started.",
                "[Carol] [RP Robbery] You are not part of this active robbery.", "[Alice] [RP Robbery] This target requires a Drill.",
                "[Alice] [RP Robbery] This target requires a Lockpick.", "[Alice] opened \"Safe\" (27)",
                "[Bob] [RP Robbery] Someone else is using this target.");
        run("close Alice", "use Bob 5 64 5", "close Bob", "use Alice 5 64 5");
        assertSaw("[Bob] opened \"Safe\" (27)", "[Alice] [RP Robbery] Your lockpick broke.");
        assertNull(player("Alice").getInventory().getItem(0));
    }

    @Test
    void drillOpensTheVaultOnceAndLootIsRecorded() throws Exception {
        start();
        robbery();
        give(12);
        run("hold Alice 0", "use Alice 8 64 5");
        takeLoot("Alice");
        run("close Alice", "use Alice 8 64 5");
        assertSaw("[Alice] [RP Robbery] The loot is open.", "[Alice] [RP Robbery] Loot taken.");
        assertEquals(1, count("[Alice] opened \"Robbery Loot\" (54)"));
    }

    @Test
    void tablesOpenLootToWhoeverHoldsStillAndJewelryIsClearedAtTheEnd() throws Exception {
        start();
        robbery();
        give(15, 16);
        run("hold Alice 0", "place Alice 3 64 3", "hold Alice 1", "place Alice 4 64 3", "hold Alice 2", "use Alice 3 64 3");
        tick(400);
        takeLoot("Alice");
        run("close Alice", "use Bob 4 64 3", "move Bob 2 64 2", "use Bob 4 64 3", "teleport Bob world_nether 2 64 2");
        tick(20);
        assertEquals(2, count("[Bob] [RP Robbery] Robbery interrupted. You must start again."));
        run("break Bob 3 64 3");
        assertSaw("[Alice] [RP Robbery] Jewelry Table placed during robbery: bank", "[Alice] [RP Robbery] Hold still for 20 seconds",
                "[Alice] opened \"Robbery Loot\" (54)", "[Alice] [RP Robbery] Loot taken.", "[Bob] [RP Robbery] Robbery interrupted. You must start again.",
                "[Bob] [RP Robbery] You cannot break a Jewelry Table during a robbery.");
        assertEquals(Material.RED_GLAZED_TERRACOTTA, block(3, 64, 3));
        run("move Alice 50 64 50");
        assertEquals(Material.AIR, block(3, 64, 3));
        assertEquals(Material.BLACK_GLAZED_TERRACOTTA, block(4, 64, 3));
    }
}
