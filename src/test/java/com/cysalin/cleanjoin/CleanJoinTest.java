/*
 * Checks the mod's start-up on a bare bus and container. Constructing the mod registers a server
 * config, which loading writes to cleanjoin-server.toml, and the work queued in common setup logs
 * the hybrid detection and the module states. The second test rewrites that file by hand and
 * reloads it, to see out-of-range values corrected and written back.
 */
package com.cysalin.cleanjoin;

import com.cysalin.cleanjoin.config.CleanJoinConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CleanJoinTest {

    @Test
    void constructionRegistersServerConfigAndSetupWorkDetectsArclight(@TempDir Path configDir) {
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(CleanJoin.MODID);
        new CleanJoin(modBus, container);

        // Loading into an empty directory creates the file with its defaults.
        container.loadServerConfigs(configDir);
        assertTrue(Files.exists(configDir.resolve("cleanjoin-server.toml")));

        FMLCommonSetupEvent setup = modBus.post(new FMLCommonSetupEvent());
        // Only runEnqueuedWork runs inside the capture, so the asserted lines must come from the
        // queued setup work; with no Arclight marker class on the class path, detection reports
        // false.
        String log = TestServer.logOf(setup::runEnqueuedWork);
        assertTrue(log.contains("Arclight/Hybrid layer detected: false"), log);
        assertTrue(log.contains("Modules active -> ChunkPreloader=ON  MobOptimizer=ON  DripFeed=ON  ArclightSafety=PASSIVE"), log);
    }

    @Test
    void serverConfigIsWrittenWithDefaultsThenReadAndCorrected(@TempDir Path configDir) throws Exception {
        ModContainer container = new ModContainer(CleanJoin.MODID);
        new CleanJoin(BusBuilder.builder().build(), container);
        Path file = configDir.resolve("cleanjoin-server.toml");

        container.loadServerConfigs(configDir);
        String written = Files.readString(file);
        // Each section must appear, along with some defaulted keys and a range-and-default
        // comment.
        for (String line : new String[] {"[cleanJoin]", "holdBackMs = 1500", "[mobOptimizer]", "snapshotIntervalTicks = 20",
                "[dripFeed]", "entitiesPerTick = 10", "[arclightSafety]", "debugLogging = false", "#Range: 0 - 8 | Default: 3"}) {
            assertTrue(written.contains(line), line + " missing from\n" + written);
        }

        // The file leaves out windowTicks and gives holdBackMs and entitiesPerTick values outside
        // their ranges.
        Files.writeString(file, "[cleanJoin]\nchunkPreloadRadius = 5\nholdBackMs = 99\n[dripFeed]\nentitiesPerTick = 500\n"
                + "[arclightSafety]\ndebugLogging = true\n");
        container.loadServerConfigs(configDir);
        assertEquals(5, CleanJoinConfig.CHUNK_PRELOAD_RADIUS.get());
        // 99 is raised to 500 and 500 is lowered to 50, so those are the range ends; the missing
        // windowTicks takes its default of 40.
        assertEquals(500L, CleanJoinConfig.HOLD_BACK_MS.get());
        assertEquals(50, CleanJoinConfig.DRIP_FEED_ENTITIES_PER_TICK.get());
        assertEquals(40, CleanJoinConfig.DRIP_FEED_WINDOW_TICKS.get());
        assertTrue(CleanJoinConfig.ARCLIGHT_DEBUG_LOGGING.get());
        // The corrected value is written back into the file, not just held in memory.
        assertTrue(Files.readString(file).contains("entitiesPerTick = 50\n"));
    }
}
