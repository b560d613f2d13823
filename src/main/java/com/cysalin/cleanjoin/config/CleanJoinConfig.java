package com.cysalin.cleanjoin.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * All configurable parameters for CleanJoin (server config).
 */
public final class CleanJoinConfig {

    // ── Module 1: Clean Join ──────────────────────────────────────────────────

    /** Safety ceiling in milliseconds for waiting on the chunk pre-load on player join. */
    public static final ModConfigSpec.LongValue HOLD_BACK_MS;

    /** Chunk radius around the predicted spawn point to pre-load. */
    public static final ModConfigSpec.IntValue CHUNK_PRELOAD_RADIUS;

    /** Whether to read Bukkit-layer spawn configs to predict final spawn location. */
    public static final ModConfigSpec.BooleanValue PREDICT_BUKKIT_SPAWN;

    // ── Module 2: Mob Snapshot Optimizer ─────────────────────────────────────

    /** Interval in ticks between entity snapshot cycles. 20 ticks = 1 second. */
    public static final ModConfigSpec.IntValue SNAPSHOT_INTERVAL_TICKS;

    /** Horizontal scan radius in blocks for the mob snapshot scan. */
    public static final ModConfigSpec.IntValue SNAPSHOT_SCAN_RADIUS;

    /** Max number of mobs that can receive NoAI=1 per snapshot cycle. */
    public static final ModConfigSpec.IntValue SNAPSHOT_MAX_THROTTLE;

    // ── Module 3: Progressive Entity Sync ────────────────────────────────────

    /** How many entities to forcibly track per server tick during the drip-feed window. */
    public static final ModConfigSpec.IntValue DRIP_FEED_ENTITIES_PER_TICK;

    /** Duration in ticks of the drip-feed window after a player joins. 40 ticks = 2 seconds. */
    public static final ModConfigSpec.IntValue DRIP_FEED_WINDOW_TICKS;

    // ── Module 4: Arclight Safety ─────────────────────────────────────────────

    /** Verbose debug logging for Arclight NMS compatibility checks. */
    public static final ModConfigSpec.BooleanValue ARCLIGHT_DEBUG_LOGGING;

    public static final ModConfigSpec SPEC;

    static {
        // The push and pop calls below must stay balanced, or build() fails and the TOML sections
        // nest wrongly.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.comment("=== Module 1: Clean Join (Configuration Phase) ===").push("cleanJoin");

        // Read once per join; values outside 500 to 30000 are corrected by the spec rather than
        // used as written.
        HOLD_BACK_MS = b
                .comment(
                        "Safety ceiling in milliseconds. Only triggers if the CompletableFuture",
                        "never resolves (e.g. world corruption, extreme GC pressure).",
                        "Primary completion signal is always the chunk future, NOT this value.",
                        "Range: 500 - 30000 | Default: 1500"
                )
                .defineInRange("holdBackMs", 1500L, 500L, 30_000L);

        // The preload area is a square of side 2r+1 chunks, e.g. r=3 gives 7x7=49 tickets, and r=8
        // gives 289.
        CHUNK_PRELOAD_RADIUS = b
                .comment(
                        "Chunk radius around the predicted spawn (0 = spawn chunk only).",
                        "Range: 0 - 8 | Default: 3 (= 7x7 = 49 chunks)"
                )
                .defineInRange("chunkPreloadRadius", 3, 0, 8);

        // Only consulted when a hybrid layer is detected as well; otherwise the player's own
        // position is used.
        PREDICT_BUKKIT_SPAWN = b
                .comment(
                        "Read EssentialsSpawn/Multiverse configs to predict the final spawn",
                        "location and prevent double loading. Disable if no spawn-override",
                        "plugins are installed. Default: true"
                )
                .define("predictBukkitSpawn", true);

        // Closes the cleanJoin section, so later keys land at their own level.
        b.pop();

        b.comment("=== Module 2: Mob Snapshot Optimizer ===").push("mobOptimizer");

        // The minimum of 5 keeps a snapshot cycle from running every tick.
        SNAPSHOT_INTERVAL_TICKS = b
                .comment(
                        "Ticks between snapshot cycles. 20 = once per second.",
                        "Range: 5 - 200 | Default: 20"
                )
                .defineInRange("snapshotIntervalTicks", 20, 5, 200);

        SNAPSHOT_SCAN_RADIUS = b
                .comment(
                        "Horizontal scan radius in blocks for the mob scan.",
                        "Range: 16 - 256 | Default: 64"
                )
                .defineInRange("snapshotScanRadius", 64, 16, 256);

        // Caps the number of mobs changed per cycle so one cycle cannot flag every mob in a large
        // scan.
        SNAPSHOT_MAX_THROTTLE = b
                .comment(
                        "Max mobs that receive NoAI=1 per snapshot cycle.",
                        "Range: 10 - 500 | Default: 100"
                )
                .defineInRange("snapshotMaxThrottle", 100, 10, 500);

        b.pop();

        b.comment("=== Module 3: Progressive Entity Sync (Drip-Feed) ===").push("dripFeed");

        // Together with windowTicks this bounds how many entities are sent, e.g. 10 per tick over
        // 40 ticks is at most 400.
        DRIP_FEED_ENTITIES_PER_TICK = b
                .comment(
                        "Entities sent per tick during the drip-feed window.",
                        "Range: 1 - 50 | Default: 10"
                )
                .defineInRange("entitiesPerTick", 10, 1, 50);

        // When the window closes, entities still queued are dropped rather than sent.
        DRIP_FEED_WINDOW_TICKS = b
                .comment(
                        "Duration of the drip-feed window in ticks after player join.",
                        "Range: 10 - 200 | Default: 40 (= 2 seconds)"
                )
                .defineInRange("windowTicks", 40, 10, 200);

        b.pop();

        b.comment("=== Module 4: Arclight Safety ===").push("arclightSafety");

        ARCLIGHT_DEBUG_LOGGING = b
                .comment("Verbose logging for Arclight NMS compatibility decisions.", "Default: false")
                .define("debugLogging", false);

        b.pop();

        // SPEC must be built after every value is defined; each field above is filled only inside
        // this static block.
        SPEC = b.build();
    }

    private CleanJoinConfig() {}
}
