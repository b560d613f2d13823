// Stand-in for Minecraft's ServerChunkCache: region tickets, and chunks loaded by its tick on the server thread.
package net.minecraft.server.level;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ServerChunkCache {

    /** Chunks beyond the world border (30 million blocks) can't be had. */
    private static final int WORLD_BORDER_CHUNKS = 1_875_000;

    public record Ticket(TicketType<?> type, ChunkPos pos, int level, Object value) {}

    public final ChunkMap chunkMap = new ChunkMap();
    /** The region tickets held, in the order they were added. */
    public final List<Ticket> tickets = new ArrayList<>();
    private final Map<ChunkPos, ChunkAccess> loaded = new HashMap<>();
    private final Queue<Runnable> pendingLoads = new ArrayDeque<>();

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int ticketLevel, T value) {
        // Equal tickets pile up here; Minecraft's merges them into one.
        tickets.add(new Ticket(type, pos, ticketLevel, value));
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int ticketLevel, T value) {
        tickets.remove(new Ticket(type, pos, ticketLevel, value));
    }

    /** The chunk, loaded by the next {@link #tick()} and kept loaded. */
    public CompletableFuture<ChunkResult<ChunkAccess>> getChunkFuture(int x, int z, ChunkStatus status, boolean load) {
        // status and load are ignored: every chunk loads, unlike Minecraft's with load false.
        CompletableFuture<ChunkResult<ChunkAccess>> future = new CompletableFuture<>();
        pendingLoads.add(() -> {
            ChunkPos pos = new ChunkPos(x, z);
            future.complete(Math.max(Math.abs(x), Math.abs(z)) >= WORLD_BORDER_CHUNKS
                    ? ChunkResult.error("Chunk " + pos + " is outside the world border")
                    : ChunkResult.of(loaded.computeIfAbsent(pos, ChunkAccess::new)));
        });
        return future;
    }

    /** Server thread, each tick: loads the chunks asked for since the last one; a stalled server never calls it. */
    public void tick() {
        for (Runnable load; (load = pendingLoads.poll()) != null; ) load.run();
    }

    public int getLoadedChunksCount() {
        return loaded.size();
    }
}
