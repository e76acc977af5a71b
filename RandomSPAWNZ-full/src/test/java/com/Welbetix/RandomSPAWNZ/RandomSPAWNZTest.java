/*
 * Runs the plug-in in a temporary server folder and checks its behaviour through console lines,
 * printed output, player messages and sounds, and the playerdata.yml it saves. Each test calls
 * start to write config.yml and load the plug-in. Later config calls only take effect after a
 * "randomspawnz reload" line or a restart. run types lines and hands back the player they name,
 * count matches output prefixes, and the assert helpers check a landing spot against the world's
 * height map and a square range.
 */
package com.Welbetix.RandomSPAWNZ;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the plug-in from target/classes on the stand-in server, as a server owner would. */
class RandomSPAWNZTest {

    @TempDir
    File dir;
    Server server;

    /** Writes config.yml (when lines are given) and starts a server with the plug-in. */
    void start(String... config) throws Exception {
        // Without lines, any config.yml already in the folder is kept, so a restart inside one
        // test reuses the earlier settings.
        if (config.length > 0) config(config);
        server = new Server(dir, System.out);
        server.load(new File("target/classes"));
    }

    void config(String... lines) throws Exception {
        new File(dir, "plugins/RandomSPAWNZ").mkdirs();
        Files.write(new File(dir, "plugins/RandomSPAWNZ/config.yml").toPath(), List.of(lines));
    }

    /** Types console lines; gives the last player that they name. */
    Player run(String... lines) {
        Player named = null;
        for (String line : lines) {
            server.console(line);
            String[] words = line.split(" ");
            if (words.length > 1 && server.getPlayer(words[1]) != null) named = server.getPlayer(words[1]);
        }
        return named;
    }

    /**
     * Each start builds a new Server with an empty output list, so after a restart only lines from
     * the new server are counted.
     */
    long count(String start) {
        return server.output.stream().filter(line -> line.startsWith(start)).count();
    }

    /**
     * Reads the file from disk on each call, so it shows whatever the plug-in last saved.
     */
    FileConfiguration playerData() {
        return YamlConfiguration.loadConfiguration(new File(dir, "plugins/RandomSPAWNZ/playerdata.yml"));
    }

    /**
     * Of the top materials the world draws (grass, water, lava, cactus and barrier), only grass is
     * acceptable, so requiring GRASS_BLOCK checks for all four hazards at once.
     */
    static void assertSafe(Location at) {
        assertEquals(at.getWorld().getHighestBlockYAt(at.getBlockX(), at.getBlockZ()) + 1, at.getBlockY());
        assertEquals(Material.GRASS_BLOCK, at.clone().subtract(0, 1, 0).getBlock().getType());
    }

    static void assertWithin(Location at, int min, int max) {
        // The same bounds apply to x and z, and the message prints both on failure.
        assertTrue(at.getBlockX() >= min && at.getBlockX() <= max && at.getBlockZ() >= min && at.getBlockZ() <= max, "" + at.getBlockX() + ", " + at.getBlockZ());
    }

    @Test
    void joinSendsANewPlayerToASafeSpotAndLogsIt() throws Exception {
        start();
        Player alice = run("join Alice");
        Location at = alice.getLocation();
        assertEquals(1, count("Alice teleported"));
        assertWithin(at, -1000, 1000);
        assertSafe(at);
        assertTrue(alice.messages.contains("Welcome to the server! You've been randomly spawned!"));
        // Exactly one sound is expected for the join teleport.
        assertEquals(List.of("ENTITY_ENDERMAN_TELEPORT"), alice.sounds);
        FileConfiguration data = playerData();
        String path = alice.getUniqueId() + ".";
        assertTrue(data.getBoolean(path + "has-joined", false) && data.getBoolean(path + "teleport-done", false));
        assertEquals("world", data.getString(path + "teleport-log.0.world"));
        // The first log entry under index 0 must hold the block coordinates of the spot the player
        // finally stands on.
        assertEquals(List.of(at.getBlockX(), at.getBlockY(), at.getBlockZ()), List.of(data.getInt(path + "teleport-log.0.x", 0),
                data.getInt(path + "teleport-log.0.y", 0), data.getInt(path + "teleport-log.0.z", 0)));
        assertTrue(data.contains(path + "teleport-log.0.timestamp"));
    }

    @Test
    void firstJoinOnlySkipsReturningPlayersAcrossRestartsAndMigratesOldData() throws Exception {
        start("teleport-on-first-join-only: true");
        run("join Alice", "quit Alice", "join Alice");
        assertEquals(1, count("Alice teleported"));
        server.stop();

        // Carol joined under an older version: has-joined, but no teleport-done
        String carol = UUID.nameUUIDFromBytes("OfflinePlayer:Carol".getBytes(StandardCharsets.UTF_8)).toString();
        // Loaded after the stop, so the data already holds Alice's entries and keeps them when
        // saved.
        FileConfiguration data = playerData();
        data.set(carol + ".has-joined", true);
        data.save(new File(dir, "plugins/RandomSPAWNZ/playerdata.yml"));
        // No lines are given, so first-join-only from the earlier config.yml still applies, and
        // Alice and Carol count as returning players.
        start();
        run("join Alice", "join Carol");
        assertEquals(0, count("Alice teleported") + count("Carol teleported"));
        assertTrue(playerData().getBoolean(carol + ".teleport-done", false));

        // Dave leaves before his delayed teleport: he still gets it on his next join, and only once
        config("teleport-on-first-join-only: true", "delayed-teleport: {enabled: true, delay-seconds: 3}");
        // Three seconds is 60 ticks, so after 20 ticks Dave leaves with the teleport still
        // pending. His next join waits the full 60 ticks and teleports him. The third join must
        // not teleport him again.
        run("randomspawnz reload", "join Dave", "wait 20", "quit Dave", "join Dave", "wait 60", "quit Dave", "join Dave", "wait 60");
        assertEquals(1, count("Dave teleported"));
    }

    @Test
    void customWorldsLandInAListedWorldOrFallBackToTheMainWorld() throws Exception {
        start("use-custom-worlds: true", "allowed-worlds: [world_the_end]");
        assertEquals("world_the_end", run("join Alice").getWorld().getName());
        config("use-custom-worlds: true", "allowed-worlds: [nowhere]");
        assertEquals("world", run("randomspawnz reload", "join Bob").getWorld().getName());
        assertEquals(1, count("Bob teleported"));
        assertEquals(1, count("[RandomSPAWNZ] WARNING: World 'nowhere' not found! Using default world instead."));
    }

    @Test
    void safeTeleportAvoidsWaterLavaCactusAndBarrierAndGivesUpAfterMaxAttempts() throws Exception {
        start();
        run("op Alice", "join Alice");
        // About 9 of the 20 top materials are hazards, so 100 safe landings in a row show that
        // unsafe columns are rejected rather than missed by chance.
        for (int i = 0; i < 100; i++) {
            assertSafe(run("as Alice randomspawnz spawn").getLocation());
        }
        // With zero attempts, no spot can be tried, so Bob's join must log the failure and leave
        // him unmoved.
        config("max-teleport-attempts: 0");
        run("randomspawnz reload", "join Bob");
        assertEquals(0, count("Bob teleported"));
        assertEquals(1, count("[RandomSPAWNZ] SEVERE: Failed to find a safe location for player Bob!"));
    }

    @Test
    void delayedTeleportWaitsAndARejoinLeavesOneTeleport() throws Exception {
        start("delayed-teleport: {enabled: true, delay-seconds: 3}");
        // The 3-second delay is 60 ticks, so after 59 ticks only the notice has been sent. The
        // "wait 1" below reaches tick 60.
        Player alice = run("join Alice", "wait 59");
        assertEquals(List.of("A video introduction is playing. You will be teleported in 3 seconds."), alice.messages);
        assertEquals(0, count("Alice teleported"));
        // Bob leaves before his 60 ticks and joins again, and the test expects exactly one
        // teleport for him.
        run("wait 1", "join Bob", "wait 20", "quit Bob", "join Bob", "wait 100");
        assertEquals(1, count("Alice teleported"));
        assertEquals(1, count("Bob teleported"));
    }

    @Test
    void timeWindowWaitsRemindsAndTeleportsOnceTheWindowComes() throws Exception {
        start("time-only-teleport: {enabled: true, min-ticks: 0, max-ticks: 6000}");
        // Time 12000 is outside 0 to 6000. The wait until the day wraps at 24000 is 12000 ticks,
        // or 600 seconds, which gives 10 minutes.
        Player alice = run("time 12000", "join Alice");
        assertEquals(List.of("It is not the right time of day. You will be teleported when the time is right.",
                "You will be teleported in approximately 10 minute(s)."), alice.messages);
        run("wait 1200", "join Bob", "quit Bob");
        // After 1200 ticks the time is 13200, leaving 10800 ticks, or 9 minutes.
        assertEquals("You will be teleported in approximately 9 minute(s).", alice.messages.get(2));
        // 13200 + 10799 = 23999, still outside the window. The next 20 ticks wrap the time into
        // it.
        run("wait 10799");
        assertEquals(0, count("Alice teleported"));
        run("wait 20");
        assertEquals(1, count("Alice teleported"));
        assertEquals(0, count("Bob teleported"));
        assertEquals(1, count("[RandomSPAWNZ] Player Bob disconnected while waiting for time-window teleport."));

        // The old section name still works on its own
        config("daytime-only-teleport: {enabled: true, min-ticks: 0, max-ticks: 6000, nighttime-message: Wait for the day}");
        Player carol = run("randomspawnz reload", "time 12000", "join Carol");
        assertEquals("Wait for the day", carol.messages.get(0));
        // 12000 + 12020 = 24020, which wraps to 20, inside the window.
        run("wait 12020");
        assertEquals(1, count("Carol teleported"));
    }

    @Test
    void borderSpawnKeepsTheMarginInsideTheBorder() throws Exception {
        // The range lies outside a border of size 2000 centred on 0, 0, whose edges are at ±1000.
        // A margin of 50 leaves ±950.
        start("spawn-range: {min-x: 5000, max-x: 6000, min-z: 5000, max-z: 6000}", "border-spawn: {enabled: true, margin: 50}");
        Player alice = run("border 2000", "op Alice", "join Alice");
        for (int i = 0; i < 100; i++) {
            assertWithin(run("as Alice randomspawnz spawn").getLocation(), -950, 950);
        }
        // A margin of half the border or more is ignored
        assertWithin(run("border 100", "as Alice randomspawnz spawn").getLocation(), -50, 50);
        assertEquals(1, count("[RandomSPAWNZ] WARNING: Border margin is too large relative to border size! Ignoring margin."));
        assertEquals("world", alice.getWorld().getName());
    }

    @Test
    void minPlayerDistanceKeepsTheSecondPlayerAway() throws Exception {
        // z is fixed at 0, so Bob needs an x roughly 990 or more from Alice's along a 2000-wide
        // line. Many attempts may be needed.
        start("spawn-range: {min-x: -1000, max-x: 1000, min-z: 0, max-z: 0}", "max-teleport-attempts: 100000",
                "min-player-distance: {enabled: true, distance: 990}");
        Location alice = run("join Alice").getLocation();
        assertTrue(run("join Bob").getLocation().distance(alice) >= 990);
    }

    @Test
    void anUnknownSoundFallsBackToTheEndermanTeleport() throws Exception {
        // The warning is expected at start, when the config is first read.
        start("teleport-sound: {sound: NOPE}");
        assertEquals(1, count("[RandomSPAWNZ] WARNING: Invalid sound 'NOPE' in config. Falling back to ENTITY_ENDERMAN_TELEPORT."));
        assertEquals(List.of("ENTITY_ENDERMAN_TELEPORT"), run("join Alice").sounds);
    }

    @Test
    void respawnUsesTheSavedSpawnUnlessABedIsSet() throws Exception {
        start("teleport-on-first-join-only: true", "save-spawn-location: true",
                "spawn-range: {min-x: 500, max-x: 1000, min-z: 500, max-z: 1000}");
        // The saved spot is the one chosen on Alice's first join.
        Location saved = run("op Alice", "join Alice").getLocation();
        Location respawned = run("respawn Alice").getLocation();
        assertEquals(List.of(saved.getBlockX(), saved.getBlockZ()), List.of(respawned.getBlockX(), respawned.getBlockZ()));
        Location bed = run("as Alice randomspawnz spawn", "bed Alice").getLocation();
        // A fresh random spot in the 500-by-500 range is expected to differ from the saved one.
        assertNotEquals(saved.getBlockX() + "," + saved.getBlockZ(), bed.getBlockX() + "," + bed.getBlockZ());
        respawned = run("respawn Alice").getLocation();
        assertEquals(List.of(bed.getBlockX(), bed.getBlockZ()), List.of(respawned.getBlockX(), respawned.getBlockZ()));
    }

    @Test
    void commandShowsInfoReloadsAndSpawnsOnlyForPermittedPlayers() throws Exception {
        start();
        // Both the bare command and "info" are expected to print the info, so each line is counted
        // twice.
        run("randomspawnz", "randomspawnz info");
        assertEquals(2, count("Version: 2.0"));
        assertEquals(2, count("Author: Welbetix"));
        assertEquals(2, count("Spawn Range: X(-1000 to 1000) Z(-1000 to 1000)"));

        Player alice = run("op Alice", "join Alice");
        config("spawn-range: {min-x: 100, max-x: 200, min-z: 100, max-z: 200}", "use-custom-worlds: true", "allowed-worlds: [world_nether]");
        run("randomspawnz reload", "randomspawnz info", "as Alice randomspawnz spawn");
        assertEquals(1, count("RandomSPAWNZ configuration reloaded!"));
        assertEquals(1, count("Spawn Range: X(100 to 200) Z(100 to 200)"));
        assertWithin(alice.getLocation(), 100, 200);
        // The spawn command is expected to keep Alice in the main world, though world_nether is
        // listed.
        assertEquals("world", alice.getWorld().getName());
        assertEquals("You have been randomly teleported!", alice.messages.get(alice.messages.size() - 1));

        run("randomspawnz spawn", "randomspawnz nope");
        assertEquals(1, count("This command can only be used by players!"));
        assertEquals(1, count("Unknown command! Use /randomspawnz [reload|info|spawn]"));
        Player bob = run("join Bob", "as Bob randomspawnz spawn");
        assertEquals(1, count("Bob teleported"));
        assertEquals("You don't have permission to use this command!", bob.messages.get(bob.messages.size() - 1));
    }

    @Test
    void stopCancelsPendingTeleports() throws Exception {
        // Alice joins outside the time window, and Bob joins inside it but under the 3-second
        // delay, so both teleports are pending at the stop.
        start("delayed-teleport: {enabled: true, delay-seconds: 3}", "time-only-teleport: {enabled: true, min-ticks: 0, max-ticks: 6000}");
        run("time 12000", "join Alice", "time 0", "join Bob");
        // Server.stop only calls onDisable, and the console's wait still ticks the scheduler. A
        // full day of ticks therefore shows that the plug-in's disable cancels both pending
        // teleports.
        server.stop();
        run("wait 24000");
        assertEquals(0, count("Alice teleported") + count("Bob teleported"));
    }
}
