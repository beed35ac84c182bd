package com.torvivik.rprobbery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RobberyTest extends ServerHarness {

    @Test
    void leaderStartsTheRobberyFromItsMenu() throws Exception {
        start();
        crew();
        run("as Alice robbery item", "as Alice robbery start bank", "click Alice 22");
        tick(1);
        assertSaw("[Alice] opened \"Start: Bank\" (45)", "[Bob] hears custom.robbery",
                "[Bob] [RP Robbery] ROBBERY ALERT | Bank | Location: world 5, 64, 5", "[Alice] [RP Robbery] BANK ROBBERY STARTED!",
                "[Bob action bar] ROBBERY: 0");
    }

    @Test
    void startIsRefusedInOrder() throws Exception {
        write("robberies.yml", SHORT_BANK.replace("duration-seconds: 1", "duration-seconds: 300")
                + "  Shop:\n    region: shop\n    min-crew-members: 2\n    min-police: 1\n");
        start();
        run("region bank -10 60 -10 20 80 20", "join Alice", "join Bob", "op Alice", "as Alice robbery start nope", "console robbery start bank",
                "as Alice robbery start bank", "click Alice 22", "as Alice robbery create Bandits", "as Alice robbery start bank", "click Alice 22",
                "as Alice robbery invite Bob", "as Bob robbery join Alice", "as Bob robbery start bank", "click Bob 22",
                "as Alice robbery start bank", "click Alice 22");
        assertSaw("[Alice] [RP Robbery] This robbery is not configured.", "[console] [RP Robbery] This command can only be used by a player.",
                "[Alice] [RP Robbery] You must create or join a robbery crew first.",
                "[Alice] [RP Robbery] Not enough crew members. Required: 2, Current: 1.",
                "[Bob] [RP Robbery] Only the crew leader can start a robbery.",
                "[Alice] [RP Robbery] Not enough police online. Required: 2, online: 1.");
        run("as Alice robbery start Shop", "click Alice 22", "as Alice robbery start Shop", "click Alice 22",
                "perm Bob police.online", "as Alice robbery start bank", "click Alice 22");
        assertSaw("SHOP ROBBERY STARTED!", "[Alice] [RP Robbery] This robbery is already in progress.",
                "[Alice] [RP Robbery] A crew member is already involved in another robbery.");
    }

    @Test
    void robberyEndsWonWithLootElseLostThenCoolsDown() throws Exception {
        write("robberies.yml", SHORT_BANK.replace("cooldown-seconds: 0", "cooldown-seconds: 100")
                + "  shop:\n    region: bank\n    duration-seconds: 1\n    min-crew-members: 2\n");
        start();
        robbery();
        give(12);
        run("hold Alice 0", "use Alice 8 64 5");
        takeLoot("Alice");
        run("close Alice", "wait 1");
        tick(20);
        assertSaw("[Bob] [RP Robbery] ROBBERY WIN", "[Bob] [RP Robbery] Robbery cooldown started.");
        run("as Alice robbery start bank", "click Alice 22", "as Alice robbery start shop", "click Alice 22", "wait 1");
        tick(20);
        assertSaw("[Alice] [RP Robbery] This robbery is on cooldown for ", "[Alice] [RP Robbery] ROBBERY LOST");
    }

    @Test
    void leaderLeavingTheRegionEndsTheRobbery() throws Exception {
        start();
        robbery();
        run("move Bob 50 64 50", "move Alice 0.5 64 3.5");
        assertNotSaw("ROBBERY LOST");
        run("move Alice 50 64 50");
        assertSaw("[Alice] [RP Robbery] Robbery ended because you left the configured region.", "[Alice] [RP Robbery] ROBBERY LOST");
    }

    @Test
    void deathOfTheLastLivingMemberEndsTheRobbery() throws Exception {
        start();
        robbery();
        run("die Bob");
        assertNotSaw("eliminated");
        run("die Alice");
        assertSaw("[Alice] [RP Robbery] All robbers have been eliminated!", "[Alice] [RP Robbery] ROBBERY LOST");
    }

    @Test
    void memberLeavingWhileTheOthersAreDeadEndsTheRobbery() throws Exception {
        start();
        robbery();
        run("die Alice", "as Bob robbery leave");
        assertEquals(1, count("[Alice] [RP Robbery] All robbers have been eliminated!"));
        assertSaw("[Alice] [RP Robbery] ROBBERY LOST");
    }
}
