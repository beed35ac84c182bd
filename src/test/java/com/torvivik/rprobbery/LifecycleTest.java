package com.torvivik.rprobbery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class LifecycleTest extends ServerHarness {

    @Test
    void enableWritesTheFilesOnceAndDisableSavesCrews() throws Exception {
        start();
        for (String name : List.of("config.yml", "robberies.yml", "rewards.yml", "items.yml", "ChatMessage.yml", "integrations.yml")) {
            assertTrue(data(name).isFile(), name);
        }
        assertSaw("[RPRobbery] Loaded robbery 'bank' with 2 target(s), minimum crew: 2.", "[RPRobbery] RP Robbery has been enabled!");
        write("integrations.yml", "resource-pack-url: https://example.org/pack.zip\n");
        crew();
        data("crews.yml").delete();
        server.stop();
        assertTrue(read("crews.yml").contains("name: Bandits"));
        start();
        assertEquals("resource-pack-url: https://example.org/pack.zip\n", read("integrations.yml"));
        assertSaw("[RPRobbery] Loaded 1 crew(s).");
    }

    @Test
    void legacySettingsAreMovedOnceAndMissingMessagesShowTheirKey() throws Exception {
        write("config.yml", """
                resource-pack-url: https://old.example.org/pack.zip
                messages:
                  prefix: '[Old] '
                robberies:
                  bank:
                    display-name: Old Bank
                """);
        start();
        run("join Alice", "as Alice robbery start bank", "console robbery link");
        assertSaw("Legacy settings migrated", "[Alice] opened \"Start: Old Bank\" (45)", "[console] [Old] Resource Pack: https://old.example.org/pack.zip");
        write("ChatMessage.yml", "messages:\n  prefix: '[New] '\n");
        out.clear();
        restart();
        run("console robbery link");
        assertNotSaw("Legacy settings migrated");
        assertSaw("[console] [New] Missing message: resource-pack-label");
    }

    @Test
    void unusableSettingsFallBack() throws Exception {
        write("config.yml", "menu:\n  start-item:\n    material: NOT_A_MATERIAL\n    slot: 99\n");
        write("robberies.yml", """
                robberies:
                  bank:
                    targets:
                      safe: {x: 1, y: 2}
                  broken:
                    duration-seconds: 0
                  off:
                    enabled: false
                """);
        start();
        run("join Alice", "as Alice robbery start bank", "view Alice");
        assertSaw("Skipping target 'safe' in robbery 'bank': coordinates are missing.", "Skipping robbery 'broken': invalid duration or cooldown.",
                "Loaded robbery 'bank' with 0 target(s), minimum crew: 4.", "Loaded 1 robbery definition(s).",
                "[Alice] opened \"Start: bank\" (45)", "[Alice view] 22: EMERALD x1 \"Start Robbery\"");
    }

    @Test
    void reloadReadsTheFilesAndCrewsAgainWithPermission() throws Exception {
        start();
        crew();
        run("as Bob robbery reload");
        assertSaw("[Bob] [RP Robbery] You do not have permission to use this command.");
        write("integrations.yml", "resource-pack-url: https://example.org/new.zip\n");
        write("crews.yml", "crews: {}\n");
        run("console robbery reload", "console robbery link", "as Alice robbery info");
        assertSaw("[console] [RP Robbery] RP Robbery configuration reloaded.", "[console] [RP Robbery] Resource Pack: https://example.org/new.zip",
                "[Alice] [RP Robbery] You are not in a crew.");
    }
}
