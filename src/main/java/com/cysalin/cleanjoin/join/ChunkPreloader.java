package com.cysalin.cleanjoin.join;

import com.cysalin.cleanjoin.CleanJoin;
import com.cysalin.cleanjoin.config.CleanJoinConfig;
import com.cysalin.cleanjoin.util.ArclightSafetyUtil;
import com.cysalin.cleanjoin.util.BukkitSpawnPredictor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Module 1 — Clean Join: chunk ticket pre-loading on player login.
 *
 * <h3>How it works</h3>
 * <ol>
 *   <li>On {@code PlayerEvent.PlayerLoggedInEvent}, resolve the center chunk
 *       via {@link BukkitSpawnPredictor} (if enabled and Arclight is present) or fall back
 *       to the player's current position.</li>
 *   <li>Calculate the chunk ring in {@code [-radius, +radius]} around that position.</li>
 *   <li>For each chunk in the ring, register a region ticket of {@link #TICKET_TYPE}
 *       to keep it loaded, then issue a non-blocking
 *       {@link ServerChunkCache#getChunkFuture} request.</li>
 *   <li>When ALL futures in the ring complete (or the {@code orTimeout} fires as a safety
 *       ceiling), remove the tickets on the main thread.</li>
 * </ol>
 *
 * <p><b>TicketType choice:</b> We use {@link TicketType#create} with a {@code ChunkPos}
 * value as the ticket identity and manage the lifetime manually via
 * {@code removeRegionTicket}.</p>
 */
public final class ChunkPreloader {

    /**
     * Custom ticket type keyed by {@link ChunkPos}.
     * The comparator ensures tickets are matched for the same position only.
     */
    public static final TicketType<ChunkPos> TICKET_TYPE =
            TicketType.create(
                    "cleanjoin_preload",
                    Comparator.comparingLong(ChunkPos::toLong)
            );

    /**
     * Lazily created with no locking; only safe because all callers run on the server main thread.
     */
    private static ChunkPreloader INSTANCE;

    private ChunkPreloader() {}

    public static ChunkPreloader getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ChunkPreloader();
        }
        return INSTANCE;
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Starts pre-loading the chunk ring around the player's predicted spawn.
     * Must be called on the server main thread.
     *
     * @param player The player who just logged in.
     */
    public void preloadAround(ServerPlayer player) {
        // Ticket registration touches chunk-cache state that belongs to the main thread.
        ArclightSafetyUtil.assertMainThread("ChunkPreloader.preloadAround");

        ChunkPos center = resolveCenter(player);
        int radius = CleanJoinConfig.CHUNK_PRELOAD_RADIUS.get();
        ServerLevel level = (ServerLevel) player.level();
        ServerChunkCache chunkSource = level.getChunkSource();

        // Presized to the full square, e.g. radius 3 gives 49 slots.
        List<CompletableFuture<ChunkAccess>> futures = new ArrayList<>((2 * radius + 1) * (2 * radius + 1));

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                ChunkPos pos = new ChunkPos(center.x + dx, center.z + dz);

                // Register a ticket to prevent unloading while we pre-load.
                chunkSource.addRegionTicket(TICKET_TYPE, pos, 2, pos);

                // getChunkFuture yields a ChunkResult; unwrap it to the chunk, or null on failure.
                CompletableFuture<ChunkAccess> future =
                        chunkSource
                                .getChunkFuture(pos.x, pos.z, ChunkStatus.FULL, true)
                                .thenApply(r -> r.orElse(null));
                // Futures that fail resolve to null rather than throwing, so allOf does not fail
                // early on one bad chunk.
                futures.add(future);
            }
        }

        CleanJoin.LOGGER.debug(
                "[CleanJoin] ChunkPreloader: issued {} tickets around {} for '{}'",
                futures.size(), center, player.getGameProfile().getName()
        );

        // Await on a virtual thread so we never block the server main thread.
        long ceiling = CleanJoinConfig.HOLD_BACK_MS.get();
        // Completes only when every chunk in the square has finished or failed.
        CompletableFuture<Void> allDone = CompletableFuture.allOf(
                futures.toArray(CompletableFuture[]::new)
        );

        // The wait uses a virtual thread so join() blocks only that thread; the name uses the
        // first 8 UUID characters for log tracing.
        Thread.ofVirtual()
                .name("cleanjoin-preload-" + player.getStringUUID().substring(0, 8))
                .start(() -> {
                    // The finally block releases tickets on success, timeout and unexpected error
                    // alike.
                    try {
                        allDone
                                .orTimeout(ceiling, TimeUnit.MILLISECONDS)
                                .exceptionally(ex -> null) // Swallow timeout and failures
                                .join();
                    } finally {
                        // Always release tickets, even on failure — schedule on the main thread.
                        MinecraftServer server = player.getServer();
                        // With no server left there is no main thread to run the release on, so
                        // the tickets are skipped.
                        if (server != null) {
                            // Release reuses the same center and radius, so it removes exactly the
                            // tickets that were added.
                            server.execute(() -> releaseTickets(level, center, radius));
                        }
                    }
                });
    }

    public void shutdown() {
        // Tickets for pending preloads still get released, because each release task holds its own
        // data and does not go through the instance.
        INSTANCE = null;
    }

    // ── Internal ──────────────────────────────────────────────────────────────

    private ChunkPos resolveCenter(ServerPlayer player) {
        // Predicting the spawn point only applies when a hybrid layer is present, since the spawn
        // configs belong to that layer.
        if (CleanJoinConfig.PREDICT_BUKKIT_SPAWN.get() && ArclightSafetyUtil.isArclightPresent()) {
            ChunkPos bukkit = BukkitSpawnPredictor.predict(player);
            if (bukkit != null) {
                CleanJoin.LOGGER.debug(
                        "[CleanJoin] Using Bukkit spawn prediction: {} for '{}'",
                        bukkit, player.getGameProfile().getName()
                );
                return bukkit;
            }
        }
        // Fallback uses the chunk containing the login position.
        return new ChunkPos(player.blockPosition());
    }

    private void releaseTickets(ServerLevel level, ChunkPos center, int radius) {
        ServerChunkCache chunkSource = level.getChunkSource();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                ChunkPos pos = new ChunkPos(center.x + dx, center.z + dz);
                // Type, level 2 and value must match addRegionTicket exactly, or the ticket stays.
                chunkSource.removeRegionTicket(TICKET_TYPE, pos, 2, pos);
            }
        }
    }
}
