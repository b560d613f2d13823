package com.cysalin.cleanjoin.events;

import com.cysalin.cleanjoin.CleanJoin;
import com.cysalin.cleanjoin.join.ChunkPreloader;
import com.cysalin.cleanjoin.join.EntityDripFeedTracker;
import com.cysalin.cleanjoin.mob.EntitySnapshotManager;
import com.cysalin.cleanjoin.util.ArclightSafetyUtil;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Central NeoForge event router for CleanJoin.
 *
 * <p>Game-layer handlers are static {@code @SubscribeEvent} methods in this
 * {@code @EventBusSubscriber} class; the mod-layer setup listener
 * ({@code onModSetup}) is registered from the mod constructor.</p>
 */
@EventBusSubscriber(modid = CleanJoin.MODID)
public final class CleanJoinEventHandler {

    /**
     * Holds only static handlers and is never instantiated.
     */
    private CleanJoinEventHandler() {}

    // ── Mod-layer setup ───────────────────────────────────────────────────────

    /**
     * Called once during {@link FMLCommonSetupEvent} — the mod-layer setup phase.
     * Defers the {@link ArclightSafetyUtil#isArclightPresent()} check and the module
     * summary log to the enqueued work.
     */
    public static void onModSetup(FMLCommonSetupEvent event) {
        // Deferred work runs on the main thread after parallel setup, so the detection and log
        // lines are never run concurrently with other mods.
        event.enqueueWork(() -> {
            boolean arclight = ArclightSafetyUtil.isArclightPresent();
            CleanJoin.LOGGER.info("[CleanJoin] Arclight/Hybrid layer detected: {}", arclight);
            CleanJoin.LOGGER.info(
                    "[CleanJoin] Modules active -> ChunkPreloader=ON  MobOptimizer=ON  DripFeed=ON  ArclightSafety={}",
                    arclight ? "ACTIVE" : "PASSIVE"
            );
        });
    }

    // ── Game-layer events ─────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        CleanJoin.LOGGER.info("[CleanJoin] Server starting — CleanJoin active.");
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        CleanJoin.LOGGER.info("[CleanJoin] Server stopping — shutting down async pools.");
        // Each shutdown clears its singleton, so a later server start in the same JVM gets fresh
        // state.
        EntitySnapshotManager.getInstance().shutdown();
        EntityDripFeedTracker.getInstance().shutdown();
        ChunkPreloader.getInstance().shutdown();
    }

    /**
     * Server tick POST — fires after all vanilla/modded tick logic.
     * Drives: snapshot manager, drip-feed tracker.
     */
    @SubscribeEvent
    public static void onServerTickPost(ServerTickEvent.Post event) {
        // Runs after the tick's game logic, so entities spawned this tick can already be found.
        MinecraftServer server = event.getServer();
        EntitySnapshotManager.getInstance().onServerTick(server);
        EntityDripFeedTracker.getInstance().onServerTick(server);
    }

    // ── Player events ─────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        // The instanceof check both filters and binds the player; anything other than a server
        // player is ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        CleanJoin.LOGGER.debug(
                "[CleanJoin] Player joined: '{}'",
                player.getGameProfile().getName()
        );

        // Preloading must run on the main thread; the login event is posted there.
        ChunkPreloader.getInstance().preloadAround(player);
        // The entity queue is built from what is loaded at login, before the preloaded chunks
        // finish.
        EntityDripFeedTracker.getInstance().registerNewPlayer(player);
    }

    @SubscribeEvent
    public static void onPlayerLeave(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops any open drip window so no later tick looks up this player.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        EntityDripFeedTracker.getInstance().onPlayerLeave(player.getUUID());
    }
}
