package com.cysalin.cleanjoin.join;

import com.cysalin.cleanjoin.CleanJoin;
import com.cysalin.cleanjoin.config.CleanJoinConfig;
import com.cysalin.cleanjoin.util.ArclightSafetyUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Module 3 — Progressive Entity Sync (Entity Drip-Feed).
 *
 * <h3>Approach</h3>
 * <p>On player login, the entities within the player's view distance are collected into a
 * priority queue: hostile mobs, players and projectiles → other entities → decorative
 * entities and item drops. The {@link #onServerTick(MinecraftServer)} driver then releases
 * N entities per tick until the queue is empty or the window expires.</p>
 *
 * <h3>Mechanics</h3>
 * <p>Each released entity is passed to {@code ChunkMap.addEntity(Entity)}, located via
 * reflection, to force it into the entity tracker.</p>
 */
public final class EntityDripFeedTracker {

    // Priority levels — lower number = higher priority (sent first)
    private static final int PRIO_A = 0; // Hostile mobs, players, projectiles
    /**
     * Ties within a level come out of the queue in no fixed order.
     */
    private static final int PRIO_B = 1; // Everything else
    private static final int PRIO_C = 2; // Decorative entities + item drops

    /**
     * Stores the id rather than the entity, so entities removed before their turn resolve to null
     * and are skipped.
     */
    private record PrioritisedEntity(int entityId, int priority) {}

    /**
     * Per-player state: expiryTick is measured in this tracker's own tick counter, not world time.
     */
    private static final class DripWindow {
        final UUID playerUUID;
        final int expiryTick;
        final PriorityQueue<PrioritisedEntity> queue;

        DripWindow(UUID playerUUID, int expiryTick) {
            this.playerUUID  = playerUUID;
            this.expiryTick  = expiryTick;
            this.queue       = new PriorityQueue<>(Comparator.comparingInt(PrioritisedEntity::priority));
        }
    }

    /** Cached ChunkMap {@code addEntity} method, resolved on first use. */
    private static volatile Method CACHED_ADD_ENTITY_METHOD = null;
    /** Whether we've already failed to find the method (avoids re-scanning each tick). */
    private static volatile boolean LOOKUP_FAILED = false;

    /** Active drip windows, keyed by player UUID. */
    private final ConcurrentHashMap<UUID, DripWindow> activeWindows = new ConcurrentHashMap<>();

    /** Counter incremented every server tick; used to expire windows. */
    private int currentTick = 0;

    /**
     * Lazily created singleton; shutdown sets it to null so the next access starts over.
     */
    private static EntityDripFeedTracker INSTANCE;

    private EntityDripFeedTracker() {}

    public static EntityDripFeedTracker getInstance() {
        if (INSTANCE == null) INSTANCE = new EntityDripFeedTracker();
        return INSTANCE;
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Registers a freshly-joined player and builds a prioritised entity queue.
     * Call this from {@link com.cysalin.cleanjoin.events.CleanJoinEventHandler}
     * on {@code PlayerEvent.PlayerLoggedInEvent}.
     */
    public void registerNewPlayer(ServerPlayer player) {
        int windowTicks = CleanJoinConfig.DRIP_FEED_WINDOW_TICKS.get();
        // Example: joining at tick 100 with the default 40 gives an expiry at tick 140.
        int expiryTick  = currentTick + windowTicks;

        DripWindow window = new DripWindow(player.getUUID(), expiryTick);
        populateQueue(window, player);

        // A second login with the same UUID replaces the previous window.
        activeWindows.put(player.getUUID(), window);

        CleanJoin.LOGGER.debug(
                "[CleanJoin] DripFeed registered: '{}' ({} entities, {} ticks)",
                player.getGameProfile().getName(), window.queue.size(), windowTicks
        );
    }

    /**
     * Returns true if the given player still has an active drip-feed window.
     */
    public boolean isInDripWindow(UUID playerUUID) {
        return activeWindows.containsKey(playerUUID);
    }

    /**
     * Called every server tick. Drives the staggered entity unlock.
     * Called from {@link com.cysalin.cleanjoin.events.CleanJoinEventHandler#onServerTickPost}.
     */
    public void onServerTick(MinecraftServer server) {
        // Increments even when no windows are open, so expiry tick values stay comparable.
        currentTick++;

        if (activeWindows.isEmpty()) return;

        int perTick = CleanJoinConfig.DRIP_FEED_ENTITIES_PER_TICK.get();

        // Collect expired windows
        List<UUID> expired = new ArrayList<>();

        // Windows are removed only after the loop, so the map is not changed while it is being
        // iterated.
        for (Map.Entry<UUID, DripWindow> entry : activeWindows.entrySet()) {
            UUID playerUUID  = entry.getKey();
            DripWindow window = entry.getValue();

            // A window that has emptied is removed on the next tick, even though it has not
            // expired yet.
            if (currentTick >= window.expiryTick || window.queue.isEmpty()) {
                expired.add(playerUUID);
                continue;
            }

            // Resolve the player and their level
            var player = server.getPlayerList().getPlayer(playerUUID);
            // Covers a logout that happened before onPlayerLeave ran.
            if (player == null) {
                // Player disconnected mid-window — just clean up
                expired.add(playerUUID);
                continue;
            }

            // Dispatch up to `perTick` entity track-add operations this tick
            ServerLevel level = (ServerLevel) player.level();
            int sent = 0;
            // Sends at most perTick entities per player per tick; several joining players each get
            // their own share.
            while (sent < perTick && !window.queue.isEmpty()) {
                PrioritisedEntity pe = window.queue.poll();
                // Each send is isolated so one failing entity does not stop the rest of the batch.
                ArclightSafetyUtil.safeRun("dripfeed-track", () ->
                        forceTrackEntity(level, pe.entityId())
                );
                sent++;
            }
        }

        // Clean up expired windows
        expired.forEach(activeWindows::remove);
    }

    /** Called when a player disconnects — immediately clears their drip window. */
    public void onPlayerLeave(UUID playerUUID) {
        // Runs on logout; the tick loop also treats a missing player as expired.
        activeWindows.remove(playerUUID);
    }

    /** Called on server shutdown. */
    public void shutdown() {
        activeWindows.clear();
        INSTANCE = null;
    }

    // ── Internal ─────────────────────────────────────────────────────────────

    /**
     * Scans a box of the server view distance around the player and populates the priority queue.
     * Wrapped in {@link ArclightSafetyUtil#safeRun}.
     */
    private void populateQueue(DripWindow window, ServerPlayer player) {
        ServerLevel level     = (ServerLevel) player.level();
        // The view distance is in chunks and is converted to blocks, e.g. 10 chunks gives 160
        // blocks of inflation on each side.
        int         viewDist  = level.getServer().getPlayerList().getViewDistance() * 16;
        AABB        viewBox   = player.getBoundingBox().inflate(viewDist);

        // If the scan throws, the window is still registered with a partial or empty queue and
        // expires on the next tick.
        ArclightSafetyUtil.safeRun("dripfeed-populate", () -> {
            List<Entity> nearby = level.getEntities(player, viewBox);

            for (Entity entity : nearby) {
                // getEntities already excludes the passed entity; this check is a second guard.
                if (entity == player) continue;
                int priority = classify(entity);
                window.queue.add(new PrioritisedEntity(entity.getId(), priority));
            }
        });
    }

    /** Classify entities by priority. */
    private static int classify(Entity entity) {
        // Order matters: Monster and Player are checked before the name checks, so they always get
        // priority A.
        if (entity instanceof Monster) return PRIO_A;
        if (entity instanceof Player)  return PRIO_A;
        // Check by class name rather than type hierarchy
        String cn = entity.getClass().getName();
        if (cn.contains("Projectile") || cn.contains("Arrow") || cn.contains("Fireball")) {
            return PRIO_A; // Projectiles are high priority too
        }
        String sn = entity.getClass().getSimpleName();
        // Simple-name matches are exact, so subclasses with other names fall to priority B.
        if (sn.equals("ArmorStand") || sn.equals("ItemFrame") || sn.equals("GlowItemFrame")
                || sn.equals("Painting") || sn.equals("ItemEntity") || sn.equals("ExperienceOrb")) {
            return PRIO_C; // Decoration / item drops
        }
        return PRIO_B; // Everything else
    }

    /**
     * Forces the entity into the ChunkMap tracker via a reflectively resolved
     * {@code addEntity} method. If the method cannot be found, the feature is
     * permanently disabled and a warning is logged once.
     */
    private static void forceTrackEntity(ServerLevel level, int entityId) {
        Entity entity = level.getEntity(entityId);
        // Entities that despawned or died since the scan are skipped before any reflection.
        if (entity == null || !entity.isAlive()) return;

        // If previous lookup permanently failed, skip entirely
        if (LOOKUP_FAILED) return;

        try {
            ChunkMap chunkMap = level.getChunkSource().chunkMap;

            // Lazy one-time method resolution
            if (CACHED_ADD_ENTITY_METHOD == null) {
                // Double-checked locking on the volatile field, so the lookup runs once even if
                // called from several threads.
                synchronized (EntityDripFeedTracker.class) {
                    if (CACHED_ADD_ENTITY_METHOD == null) {
                        CACHED_ADD_ENTITY_METHOD = resolveAddEntityMethod(chunkMap.getClass());
                        if (CACHED_ADD_ENTITY_METHOD == null) {
                            // Once set this is never cleared, so tracking stays disabled until the
                            // JVM restarts.
                            LOOKUP_FAILED = true;
                            CleanJoin.LOGGER.warn(
                                    "[CleanJoin] Could not find ChunkMap.addEntity(Entity) via reflection. "
                                    + "DripFeed entity tracking disabled."
                            );
                            return;
                        }
                        CleanJoin.LOGGER.debug(
                                "[CleanJoin] Resolved ChunkMap method: {}",
                                CACHED_ADD_ENTITY_METHOD.getName()
                        );
                    }
                }
            }

            // Invocation errors are caught below and logged only when debug logging is on.
            CACHED_ADD_ENTITY_METHOD.invoke(chunkMap, entity);

        } catch (Exception ex) {
            if (CleanJoinConfig.ARCLIGHT_DEBUG_LOGGING.get()) {
                CleanJoin.LOGGER.debug(
                        "[CleanJoin] forceTrackEntity failed for entity {}: {}",
                        entityId, ex.getMessage()
                );
            }
        }
    }

    /**
     * Attempts to locate {@code ChunkMap.addEntity(Entity)} via:
     * 1. Known method names (source + SRG form).
     * 2. Structural signature scan — single Entity-compatible parameter, void return,
     *    name not in a known-bad exclusion set.
     *
     * Returns {@code null} if all attempts fail.
     */
    private static Method resolveAddEntityMethod(Class<?> clazz) {
        // Known names to try first
        final String[] KNOWN_NAMES = {
            "addEntity",
            "m_140374_",  // SRG name
        };

        // Try each class in the hierarchy
        Class<?> current = clazz;
        // Searches the exact name first up the class hierarchy, stopping before Object.
        while (current != null && current != Object.class) {
            for (String name : KNOWN_NAMES) {
                try {
                    // Only methods taking exactly an Entity parameter match; overloads with other
                    // types are ignored.
                    Method m = current.getDeclaredMethod(name, Entity.class);
                    m.setAccessible(true);
                    CleanJoin.LOGGER.debug("[CleanJoin] Found ChunkMap.addEntity by name '{}'", name);
                    return m;
                } catch (NoSuchMethodException ignored) {}
            }
            current = current.getSuperclass();
        }

        // Structural fallback: scan all methods in the hierarchy
        final Set<String> BLACKLIST = Set.of(
                "move", "removeEntity", "remove", "broadcast", "broadcastAndSend",
                "updatePlayerStatus", "updatePlayer"
        );

        // The fallback returns the first method that matches; declared-method order is not
        // specified, so the result may differ between JVMs.
        current = clazz;
        while (current != null && current != Object.class) {
            for (Method m : current.getDeclaredMethods()) {
                Class<?>[] params = m.getParameterTypes();
                if (params.length == 1
                        && Entity.class.isAssignableFrom(params[0])
                        && m.getReturnType() == void.class
                        && !BLACKLIST.contains(m.getName())) {
                    m.setAccessible(true);
                    CleanJoin.LOGGER.debug(
                            "[CleanJoin] Found ChunkMap.addEntity by signature scan: '{}'",
                            m.getName()
                    );
                    return m;
                }
            }
            current = current.getSuperclass();
        }

        // Null tells the caller to set the permanent failure flag.
        return null;
    }
}
