package com.torvivik.rprobbery;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Runs the plug-in in the stand-in server on a data folder of the test's own and drives it with
 * console lines, as a person at the server would.
 */
abstract class ServerHarness {
    /** The bundled bank with a 1-second duration and no cooldown. */
    static final String SHORT_BANK = """
            robberies:
              bank:
                display-name: Bank
                region: bank
                duration-seconds: 1
                cooldown-seconds: 0
                min-crew-members: 2
                targets:
                  safe: {type: safe, x: 5, y: 64, z: 5}
                  vault: {type: vault, x: 8, y: 64, z: 5}
            """;

    @TempDir
    Path dir;
    final List<String> out = new ArrayList<>();
    StandInServer server;

    File data(String name) {
        return dir.resolve("plugins/RPRobbery/" + name).toFile();
    }

    void write(String name, String text) throws IOException {
        data(name).getParentFile().mkdirs();
        Files.writeString(data(name).toPath(), text);
    }

    String read(String name) throws IOException {
        return Files.readString(data(name).toPath());
    }

    void start() throws Exception {
        server = new StandInServer(dir.toFile(), out::add);
        server.load(getClass().getClassLoader());
    }

    void restart() throws Exception {
        server.stop();
        start();
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    void run(String... lines) {
        for (String line : lines) server.run(line);
    }

    void tick(int ticks) {
        server.tick(ticks);
    }

    Player player(String name) {
        return server.getServer().getPlayerExact(name);
    }

    Material block(int x, int y, int z) {
        return server.getServer().getWorld("world").getBlockAt(x, y, z).getType();
    }

    boolean saw(String text) {
        return out.stream().anyMatch(line -> line.contains(text));
    }

    long count(String text) {
        return out.stream().filter(line -> line.contains(text)).count();
    }

    void assertSaw(String... texts) {
        for (String text : texts) assertTrue(saw(text), () -> "expected \"" + text + "\" in\n" + String.join("\n", out));
    }

    void assertNotSaw(String... texts) {
        for (String text : texts) assertFalse(saw(text), () -> "did not expect \"" + text + "\" in\n" + String.join("\n", out));
    }

    /** The bank region; Alice (op, so police too) leads crew Bandits with Bob (police). */
    void crew() {
        run("region bank -10 60 -10 20 80 20", "join Alice", "join Bob", "op Alice", "perm Bob police.online",
                "as Alice robbery create Bandits", "as Alice robbery invite Bob", "as Bob robbery join Alice");
    }

    /** The crew, and Alice starting the bank from its menu. */
    void robbery() {
        crew();
        run("as Alice robbery start bank", "click Alice 22");
    }

    /** Alice takes the items of these slots of the items menu, in order, into her slots 0, 1, ... */
    void give(int... menuSlots) {
        run("as Alice robbery item");
        for (int slot : menuSlots) run("click Alice " + slot);
        run("close Alice");
    }

    /** A copy of Alice's stack in that slot for another player. */
    void share(String name, int slot) {
        player(name).getInventory().addItem(player("Alice").getInventory().getItem(slot).clone());
    }

    /** Takes the first item of the open loot menu, then runs the tick that records it. */
    void takeLoot(String name) {
        for (int slot = 0; slot < 54; slot++) {
            if (player(name).getOpenInventory().getTopInventory().getItem(slot) != null) {
                run("click " + name + " " + slot);
                tick(1);
                return;
            }
        }
    }
}
