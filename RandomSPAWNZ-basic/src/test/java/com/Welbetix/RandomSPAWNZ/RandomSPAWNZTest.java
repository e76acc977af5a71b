/*
 * Starts a server with the plug-in's compiled classes and an optional config.yml in a fresh
 * temporary folder, drives it with console lines and checks the results. One test joins thirty
 * players and checks where they land, then checks that a rejoin is skipped under first-join-only.
 * The other checks the randomspawnz command's info, reload, spawn, permission and error replies.
 */
package com.Welbetix.RandomSPAWNZ;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the basic plug-in from target/classes on the stand-in server, as a server owner would. */
class RandomSPAWNZTest {

    @TempDir
    File dir;
    Server server;

    void start(String... config) throws Exception {
        // The folder is made even without config lines, because the second test later writes
        // config.yml into it and Files.write does not create folders.
        new File(dir, "plugins/RandomSPAWNZ").mkdirs();
        if (config.length > 0) Files.write(new File(dir, "plugins/RandomSPAWNZ/config.yml").toPath(), List.of(config));
        server = new Server(dir, System.out);
        // Server.load reads plugin.yml through a class loader on this folder, so the plug-in must
        // be compiled before these tests run.
        server.load(new File("target/classes"));
    }

    /**
     * Counts the printed lines that begin with start, across everything since the server was
     * built; "P0 teleported" does not match "P10 teleported", which begins with "P1".
     */
    long count(String start) {
        return server.output.stream().filter(line -> line.startsWith(start)).count();
    }

    @Test
    void joinSendsNewPlayersToASafeSpotInRangeOnce() throws Exception {
        start("teleport-on-first-join-only: true", "spawn-range: {min-x: 100, max-x: 300, min-z: -300, max-z: -100}");
        for (int i = 0; i < 30; i++) {
            server.console("join P" + i);
            Player player = server.getPlayer("P" + i);
            Location at = player.getLocation();
            assertTrue(at.getBlockX() >= 100 && at.getBlockX() <= 300 && at.getBlockZ() >= -300 && at.getBlockZ() <= -100);
            // The feet must be one block above the column's top block; for example, a top block at
            // y 65 needs y 66.
            assertEquals(at.getWorld().getHighestBlockYAt(at.getBlockX(), at.getBlockZ()) + 1, at.getBlockY());
            Material ground = at.clone().subtract(0, 1, 0).getBlock().getType();
            // BARRIER is solid and is not excluded here, so this rules out only cactus and the
            // non-solid water, lava and air.
            assertTrue(ground.isSolid() && ground != Material.CACTUS, ground.name());
            assertEquals(List.of("Welcome to the server! You've been randomly spawned!"), player.messages);
        }
        server.console("quit P0");
        server.console("join P0");
        assertEquals(1, count("P0 teleported"));
    }

    @Test
    void commandShowsInfoReloadsAndSpawnsOnlyForPermittedPlayers() throws Exception {
        start();
        server.console("randomspawnz info");
        assertEquals(1, count("Version: 1.0"));
        assertEquals(1, count("Author: Welbetix"));
        assertEquals(1, count("Spawn Range: X(-1000 to 1000) Z(-1000 to 1000)"));

        server.console("op Alice");
        server.console("join Alice");
        // The file changes after start, so only the reload line below makes the plug-in see the
        // new values.
        Files.write(new File(dir, "plugins/RandomSPAWNZ/config.yml").toPath(),
                List.of("spawn-range: {min-x: 100, max-x: 200, min-z: 100, max-z: 200}", "use-custom-worlds: true", "allowed-worlds: [world_nether]"));
        for (String line : List.of("randomspawnz reload", "randomspawnz", "as Alice randomspawnz spawn", "randomspawnz spawn",
                "randomspawnz nope", "join Bob", "as Bob randomspawnz spawn")) {
            server.console(line);
        }
        assertEquals(1, count("RandomSPAWNZ configuration reloaded!"));
        // After the reload, only the bare randomspawnz line can print the info to the console, so
        // this count expects it to show the new range.
        assertEquals(1, count("Spawn Range: X(100 to 200) Z(100 to 200)"));
        Player alice = server.getPlayer("Alice");
        Location at = alice.getLocation();
        assertTrue(at.getBlockX() >= 100 && at.getBlockX() <= 200 && at.getBlockZ() >= 100 && at.getBlockZ() <= 200);
        assertEquals("world", at.getWorld().getName());
        assertEquals("You have been randomly teleported!", alice.messages.get(alice.messages.size() - 1));
        assertEquals(1, count("This command can only be used by players!"));
        assertEquals(1, count("Unknown command! Use /randomspawnz [reload|info|spawn]"));
        Player bob = server.getPlayer("Bob");
        // Bob's one teleport comes from his join, while his spawn command is refused because he
        // was never made an operator.
        assertEquals(1, count("Bob teleported"));
        assertEquals("You don't have permission to use this command!", bob.messages.get(bob.messages.size() - 1));
    }
}
