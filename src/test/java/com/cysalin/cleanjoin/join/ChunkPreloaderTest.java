/*
 * Checks the chunk preloading done at login and the spawn prediction read from plugin files. A
 * login adds region tickets for a square of chunks around the player's chunk. Those tickets are
 * released once the chunk loads complete, or after holdBackMs if the loads never do. The plugin
 * files sit under the working directory rather than the temp root, which is why each test's
 * cleanup deletes the plugins tree there.
 */
package com.cysalin.cleanjoin.join;

import com.cysalin.cleanjoin.TestServer;
import com.cysalin.cleanjoin.util.BukkitSpawnPredictor;
import com.cysalin.example.ExampleServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ChunkPreloaderTest {

    /** Relative to the working directory, the server root, as the predictor reads them. */
    private static final Path ESSENTIALS = Path.of("plugins", "Essentials", "spawn.yml");
    private static final Path MULTIVERSE = Path.of("plugins", "Multiverse-Core", "worlds.yml");

    @TempDir
    Path root;
    private ExampleServer example;

    @AfterEach
    void stop() throws IOException {
        // The server is stopped first; the plugins tree is then walked in reverse order, so files
        // are deleted before the directories that hold them.
        example.stop();
        if (Files.exists(Path.of("plugins"))) {
            try (Stream<Path> files = Files.walk(Path.of("plugins"))) {
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
            }
        }
    }

    @Test
    void loginTicketsTheSquareAroundThePlayersChunkAndATickReleasesThem() throws Exception {
        // Without an Arclight marker the spawn files are not consulted.
        write(ESSENTIALS, "spawns:\n  default:\n    x: 1000\n    z: 1000\n");
        example = TestServer.start(root, "[cleanJoin]\nchunkPreloadRadius = 2\n");
        ServerChunkCache chunks = example.server.overworld().getChunkSource();

        example.login("Alex", 40, -20);
        Set<ChunkPos> square = new HashSet<>();
        // Alex at (40, -20) is in chunk (2, -2): 40 / 16 = 2.5 and -20 / 16 = -1.25 floor to 2 and
        // -2. Radius 2 then spans x 0 to 4 and z -4 to 0, 5 by 5 = 25 chunks.
        for (int x = 0; x <= 4; x++) for (int z = -4; z <= 0; z++) square.add(new ChunkPos(x, z));
        assertEquals(25, chunks.tickets.size());
        assertEquals(square, new HashSet<>(chunks.tickets.stream().map(ServerChunkCache.Ticket::pos).toList()));
        // Every ticket carries the preloader's own type and level 2.
        assertTrue(chunks.tickets.stream().allMatch(t -> t.type() == ChunkPreloader.TICKET_TYPE && t.level() == 2));

        // Ticks load the requested chunks and the tickets go, while all 25 chunks stay loaded.
        TestServer.tickUntil(example, 1000, chunks.tickets::isEmpty);
        assertEquals(25, chunks.getLoadedChunksCount());
    }

    @Test
    void ticketsGoAfterHoldBackMsWhenTheChunksNeverComplete() throws Exception {
        example = TestServer.start(root, "[cleanJoin]\nholdBackMs = 500\n");
        ServerChunkCache chunks = example.server.overworld().getChunkSource();

        long start = System.nanoTime();
        // The default radius gives a 7 by 7 square, hence 49 tickets.
        example.login("Alex", 0, 0);
        // The server thread runs its tasks but never loads a chunk.
        while (!chunks.tickets.isEmpty() && System.nanoTime() - start < 5_000_000_000L) {
            assertEquals(49, chunks.tickets.size());
            example.server.runAllTasks();
            Thread.sleep(10);
        }
        assertTrue(chunks.tickets.isEmpty());
        // The release came no earlier than holdBackMs, and no chunk was ever loaded.
        assertTrue(System.nanoTime() - start >= 500_000_000L);
        assertEquals(0, chunks.getLoadedChunksCount());
    }

    @Test
    void predictionReadsEssentialsDefaultBeforeMultiverseAndGivesNullForBadFiles() throws Exception {
        // Empty config; with no plugin files present, the prediction is null.
        example = TestServer.start(root, "");
        assertNull(BukkitSpawnPredictor.predict(null));

        write(MULTIVERSE, "worlds:\n  world:\n    spawn:\n      x: -40.5\n      y: 70\n      z: 300\n");
        // Multiverse's world spawn x -40.5 and z 300 floor to blocks -41 and 300, which are chunks
        // -3 and 18.
        assertEquals(new ChunkPos(-3, 18), BukkitSpawnPredictor.predict(null));
        write(ESSENTIALS, "spawns:\n  main_world:\n    x: 0\n    z: 0\n  default:\n    x: 128.5\n    y: 64\n    z: -64.0\n");
        // Once the Essentials file exists, its default entry wins over Multiverse and the
        // main_world entry is passed over: 128.5 and -64.0 give chunk (8, -4).
        assertEquals(new ChunkPos(8, -4), BukkitSpawnPredictor.predict(null));

        // With Multiverse removed, a null can only come from the bad Essentials file: an
        // unparsable x, or a missing z.
        Files.delete(MULTIVERSE);
        for (String bad : List.of("spawns:\n  default:\n    x: 1.2.3\n    z: 5\n", "spawns:\n  default:\n    x: 5\n    y: 64\n")) {
            write(ESSENTIALS, bad);
            assertNull(BukkitSpawnPredictor.predict(null), bad);
        }
    }

    private static void write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }
}
