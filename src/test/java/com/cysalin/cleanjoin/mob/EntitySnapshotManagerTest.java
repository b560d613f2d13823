/*
 * Checks the mob snapshot cycle, which sets NoAI on passive mobs far from players and clears it
 * when a player comes near. Monsters, and mobs frozen by other means, are left alone. CONFIG sets
 * snapshotIntervalTicks to 5 and snapshotMaxThrottle to 10.
 */
package com.cysalin.cleanjoin.mob;

import com.cysalin.cleanjoin.TestServer;
import com.cysalin.example.ExampleServer;
import com.cysalin.example.ExampleServer.Cow;
import com.cysalin.example.ExampleServer.Zombie;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EntitySnapshotManagerTest {

    private static final String CONFIG = "[mobOptimizer]\nsnapshotIntervalTicks = 5\nsnapshotMaxThrottle = 10\n";

    @TempDir
    Path root;
    private ExampleServer example;

    @AfterEach
    void stop() {
        example.stop();
    }

    @Test
    void cycleSetsNoAiOnFarPassiveMobsAndWakesThemNearAPlayerButNotOnesFrozenByACommand() throws Exception {
        example = TestServer.start(root, CONFIG);
        ServerLevel level = example.server.overworld();
        Cow far = example.spawn(new Cow(level), 50, 0);
        // 35 blocks out and already NoAI, as a command would leave it.
        Cow frozen = example.spawn(new Cow(level), 35, 0);
        frozen.setNoAi(true);
        Zombie monster = example.spawn(new Zombie(level), -50, 0);
        ServerPlayer alex = example.login("Alex", 0, 0);

        TestServer.tickUntil(example, 1000, far::isNoAi);
        // At x 45, Alex is 5 blocks from the far cow and 10 from the frozen one; only the cow the
        // cycle put to sleep wakes.
        alex.setPos(45, 64, 0);
        TestServer.tickUntil(example, 1000, () -> !far.isNoAi());
        assertTrue(frozen.isNoAi());
        // The zombie, 50 blocks away, is a monster and so is never throttled.
        assertFalse(monster.isNoAi());
    }

    @Test
    void mobsBetween24And32BlocksKeepTheirStateAndOneCycleThrottlesAtMostTheCap() throws Exception {
        example = TestServer.start(root, CONFIG);
        ServerLevel level = example.server.overworld();
        // 28 blocks lies between 24 and 32, the band where a mob keeps whatever state it has.
        Cow awakeInBand = example.spawn(new Cow(level), 28, 0);
        Cow asleepInBand = example.spawn(new Cow(level), -28, 0);
        asleepInBand.setNoAi(true);
        Cow far = example.spawn(new Cow(level), 0, 50);
        example.login("Alex", 0, 0);

        TestServer.tickUntil(example, 1000, far::isNoAi);
        // Fifteen ticks span three 5-tick cycles, and neither band cow changes state.
        for (int i = 0; i < 15; i++) {
            assertFalse(awakeInBand.isNoAi());
            assertTrue(asleepInBand.isNoAi());
            example.tick();
            Thread.sleep(1);
        }

        // With nobody online every passive mob may sleep, but only snapshotMaxThrottle a cycle.
        example.stop();
        example = TestServer.start(root, CONFIG);
        ServerLevel empty = example.server.overworld();
        List<Cow> herd = IntStream.range(0, 15).mapToObj(i -> example.spawn(new Cow(empty), i, 20)).toList();
        // Waits for the first cycle that throttles any cow; exactly the cap, 10 of the 15, are
        // then asleep.
        TestServer.tickUntil(example, 1000, () -> herd.stream().anyMatch(Cow::isNoAi));
        assertEquals(10, herd.stream().filter(Cow::isNoAi).count());
    }

    @Test
    void aStopAndASecondStartInTheSameJvmKeepTheCycleGoing() throws Exception {
        // stop followed by start on the same ExampleServer posts ServerStartingEvent again on the
        // same bus; the far cow still gets NoAI, showing that the cycle restarted.
        example = TestServer.start(root, CONFIG);
        example.stop();
        example.start(root);
        Cow far = example.spawn(new Cow(example.server.overworld()), 50, 0);
        example.login("Alex", 0, 0);

        TestServer.tickUntil(example, 1000, far::isNoAi);
    }
}
