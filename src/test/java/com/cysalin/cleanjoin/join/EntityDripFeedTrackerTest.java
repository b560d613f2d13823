/*
 * Checks that a login hands nearby entities to the chunk map's tracker a few per tick, monsters
 * and arrows first. It also checks that the drip-feed window ends when it expires or when the
 * player logs out. The tracked list only grows, so its order and size after each tick show what
 * that tick handed over.
 */
package com.cysalin.cleanjoin.join;

import com.cysalin.cleanjoin.TestServer;
import com.cysalin.example.ExampleServer;
import com.cysalin.example.ExampleServer.ArmorStand;
import com.cysalin.example.ExampleServer.Arrow;
import com.cysalin.example.ExampleServer.Cow;
import com.cysalin.example.ExampleServer.ItemEntity;
import com.cysalin.example.ExampleServer.Zombie;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EntityDripFeedTrackerTest {

    @TempDir
    Path root;
    private ExampleServer example;

    @AfterEach
    void stop() {
        example.stop();
    }

    @Test
    void loginHandsTheEntitiesAroundToTheTrackerAFewATickByPriority() {
        example = TestServer.start(root, "[dripFeed]\nentitiesPerTick = 2\n");
        ServerLevel level = example.server.overworld();
        ItemEntity item = example.spawn(new ItemEntity(level), 1, 1);
        Cow cow = example.spawn(new Cow(level), 2, 2);
        ArmorStand stand = example.spawn(new ArmorStand(level), 3, 3);
        // At 150 blocks the zombie is still inside the view distance, unlike the cow at 500, which
        // is never tracked; so five entities make up the whole feed.
        Zombie zombie = example.spawn(new Zombie(level), 150, 0);
        Arrow arrow = example.spawn(new Arrow(level), 4, 4);
        example.spawn(new Cow(level), 500, 0); // beyond the view distance
        example.login("Alex", 0, 0);
        List<Entity> tracked = level.getChunkSource().chunkMap.tracked;

        example.tick();
        // First tick, two entities: the zombie and the arrow, in either order.
        assertEquals(Set.of(zombie, arrow), new HashSet<>(tracked));
        example.tick();
        // Second tick: the cow plus one of the item and the stand; the third tick adds the other.
        assertEquals(cow, tracked.get(2));
        assertEquals(4, tracked.size());
        example.tick();
        assertEquals(Set.of(item, stand), new HashSet<>(tracked.subList(3, 5)));
        assertEquals(5, tracked.size());
    }

    @Test
    void theWindowEndsWhenItExpiresOrThePlayerLeavesAndSkipsRemovedEntities() {
        example = TestServer.start(root, "[dripFeed]\nentitiesPerTick = 1\nwindowTicks = 10\n");
        ServerLevel level = example.server.overworld();
        List<Entity> tracked = level.getChunkSource().chunkMap.tracked;
        EntityDripFeedTracker tracker = EntityDripFeedTracker.getInstance();
        Zombie removed = example.spawn(new Zombie(level), 1, 1);
        for (int i = 0; i < 15; i++) example.spawn(new Cow(level), i, 5);

        ServerPlayer player = example.login("Alex", 0, 0);
        // Discarded after login but before any tick, so the feed must skip an entity that has left
        // the level.
        removed.discard();
        for (int i = 0; i < 9; i++) example.tick();
        // The window lasts ten ticks: it is still open after nine and closed after the tenth.
        assertTrue(tracker.isInDripWindow(player.getUUID()));
        example.tick();
        assertFalse(tracker.isInDripWindow(player.getUUID()));
        // By then eight cows have been handed over, and the discarded zombie is not among them.
        assertEquals(8, tracked.size());
        assertFalse(tracked.contains(removed));

        ServerPlayer other = example.login("Sam", 0, 0);
        // A second login opens its own window, and one tick adds one more entity.
        example.tick();
        assertEquals(9, tracked.size());
        example.logout(other);
        // Logging out ends the window at once, so the next tick hands nothing over.
        assertFalse(tracker.isInDripWindow(other.getUUID()));
        example.tick();
        assertEquals(9, tracked.size());
    }
}
