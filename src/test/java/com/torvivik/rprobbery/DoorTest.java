package com.torvivik.rprobbery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class DoorTest extends ServerHarness {

    /** The robbery running and a bank door at 0 64 0, built by Alice facing south; she holds the drill. */
    private void door() {
        robbery();
        give(14, 12);
        run("hold Alice 0", "move Alice 0.5 64 -2.5 0 0", "place Alice 0 64 0");
        tick(1);
        run("hold Alice 1", "look Alice 0 66 0");
    }

    @Test
    void bankDoorIsBuiltFacingThePlayerInsideTheRegion() throws Exception {
        start();
        crew();
        give(14, 14, 14);
        share("Bob", 0);
        run("place Bob 0 64 0", "as Alice robbery start bank", "click Alice 22", "hold Alice 0", "move Alice 0.5 64 -2.5 0 0",
                "place Alice 40 64 40", "place Alice 0 64 0");
        tick(1);
        run("place Alice 0 64 0");
        tick(1);
        assertSaw("[Bob] [RP Robbery] Robbery items can only be placed while the robbery is active.",
                "[Alice] [RP Robbery] You can only place robbery items inside a configured WorldGuard region.",
                "[Alice] [RP Robbery] Bank Door built.", "[Alice] [RP Robbery] There is not enough empty space to build the Bank Door.");
        assertEquals(2, player("Alice").getInventory().getItem(0).getAmount());
        assertEquals(Material.IRON_BLOCK, block(-3, 64, 0));
        assertEquals(Material.IRON_BLOCK, block(3, 70, 0));
        assertEquals(Material.CHISELED_POLISHED_BLACKSTONE, block(0, 67, 0));
        assertEquals(Material.AIR, block(0, 64, 3));
        run("break Bob -3 64 0");
        assertEquals(Material.IRON_BLOCK, block(-3, 64, 0));
        run("break Alice -3 64 0");
        assertSaw("[Bob] [RP Robbery] You cannot break a Bank Door.");
        assertEquals(Material.AIR, block(0, 67, 0));
        assertEquals(Material.AIR, block(3, 70, 0));
    }

    @Test
    void doorWidthRunsAcrossTheWayThePlayerFaces() throws Exception {
        start();
        robbery();
        give(14, 14);
        run("hold Alice 0", "move Alice -5.5 64 10.5 -90 0", "place Alice -3 64 10");
        tick(1);
        run("move Alice 10.5 64 15.5 180 0", "place Alice 10 64 12");
        tick(1);
        assertEquals(Material.IRON_BLOCK, block(-3, 64, 13));
        assertEquals(Material.AIR, block(0, 64, 10));
        assertEquals(Material.IRON_BLOCK, block(13, 64, 12));
        assertEquals(Material.AIR, block(10, 64, 15));
    }

    @Test
    void drillingOpensTheCoreUntilTheRobberyEnds() throws Exception {
        start();
        door();
        run("use Alice 0 66 0");
        tick(399);
        assertEquals(Material.IRON_BLOCK, block(0, 66, 0));
        tick(1);
        assertSaw("[Alice] [RP Robbery] Drilling started.", "[Alice] [RP Robbery] The door core has been drilled open.");
        assertEquals(Material.AIR, block(0, 66, 0));
        assertEquals(Material.AIR, block(-1, 68, 0));
        assertEquals(Material.SEA_LANTERN, block(-2, 66, 0));
        assertEquals("Uses left: 499", org.bukkit.ChatColor.stripColor(player("Alice").getInventory().getItem(1).getItemMeta().getLore().get(1)));
        run("move Alice 50 64 50");
        assertEquals(Material.IRON_BLOCK, block(0, 66, 0));
    }

    @Test
    void drillingIsInterruptedAndOneDrillerHoldsADoor() throws Exception {
        start();
        door();
        share("Bob", 1);
        run("use Alice 0 66 0", "move Bob 0.5 64 -2.5", "look Bob 0 66 0", "use Bob 0 66 0", "move Alice 0.5 64 -1.9");
        tick(1);
        run("look Alice 0 66 0", "use Alice 0 66 0", "look Alice 0 66 -10");
        tick(1);
        run("look Alice 0 66 0", "use Alice 0 66 0", "teleport Alice world_nether 0.5 64 -1.9");
        tick(1);
        run("teleport Alice world 0.5 64 -1.9", "look Alice 0 66 0", "use Alice 0 66 0", "hold Alice 0");
        tick(1);
        run("hold Alice 1", "use Alice 0 66 0", "die Bob", "die Alice");
        assertSaw("[Bob] [RP Robbery] Someone is already drilling this door.");
        assertEquals(5, count("[Alice] [RP Robbery] Drilling interrupted."));
        assertEquals(Material.IRON_BLOCK, block(0, 66, 0));
    }
}
