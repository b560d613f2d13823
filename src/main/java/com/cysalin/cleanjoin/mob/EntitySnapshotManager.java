package com.cysalin.cleanjoin.mob;

import com.cysalin.cleanjoin.CleanJoin;
import com.cysalin.cleanjoin.config.CleanJoinConfig;
import com.cysalin.cleanjoin.util.ArclightSafetyUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.server.level.ServerLevel;

/**
 * Async Mob Entity Snapshot Manager.
 *
 * Iterating over level entities to decide which mobs to throttle would
 * otherwise happen entirely on the Server Thread every analysis cycle.
 *
 * At regular intervals:
 *   1. Main thread takes a lightweight snapshot of entity data (UUID, position, health, etc.)
 *   2. Sends the snapshot to an async thread to decide "which mobs can be NoAI".
 *   3. When the result comes back, the main thread applies the result to the entity.
 *
 * The snapshot itself is performed on the main thread (NMS entity access must be done on the main thread).
 * It is the pure math logic of "which mobs to freeze" that runs on a virtual thread.
 *
 */
public final class EntitySnapshotManager {

	// isHostile: hostile mobs are never throttled
	// hasNoAI: the NoAI status when the snapshot was taken
	public record MobSnapshot(UUID uuid, double x, double z, float health, boolean isHostile, boolean hasNoAI) {}
	
	public record PlayerSnapshot(UUID uuid, double x, double z) {}
	
	//
	// Analysis result: which UUIDs should be NoAI and which should be awakened
	//
	public record AnalysisResult(Set<UUID> shouldThrottle, Set<UUID> shouldRestore) {
	
		public static final AnalysisResult EMPTY= new AnalysisResult(Set.of(), Set.of());
	}
	
	// Entity tag that marks the mobs this manager set NoAI on; it is saved with the mob
	private static final String THROTTLED_TAG = "cleanjoin.throttled";
	
	// Each manager's own virtual thread pool for async analysis; its shutdown ends it
	private final ExecutorService analyzerPool =
		Executors.newVirtualThreadPerTaskExecutor();
	
	// Last calculation results in memory (applied in main tick async to sync)
	private final ConcurrentHashMap<String, AnalysisResult> pendingResults =
		new ConcurrentHashMap<>(1); // Only the latest result is stored
	
	// Tick counter: compared against SNAPSHOT_INTERVAL_TICKS in CleanJoinConfig
	private int tickAccumulator = 0;
	
	private static EntitySnapshotManager INSTANCE;
	
	private EntitySnapshotManager() {
		// Single entry point: call getInstance()
	}
	
	public static EntitySnapshotManager getInstance() {
		// This lazy check has no synchronisation. It relies on being called from one thread only.
		if (INSTANCE == null) INSTANCE = new EntitySnapshotManager();
		return INSTANCE;
	}
	
	// ---------------------------------------------------------------------------
	// Main entry point: must be called synchronously from the Forge SERVER_TICK
	// ---------------------------------------------------------------------------
	
	public void onServerTick(net.minecraft.server.MinecraftServer server) {
	
		// 1. Apply previous analysis results (main thread)
		flushPendingResults(server);
	
		// 2. Check interval (SNAPSHOT_INTERVAL_TICKS)
		tickAccumulator++;
		// The interval check runs after the flush, so results computed on an earlier cycle are
		// applied every tick, not only on snapshot ticks. A configured interval of 1 or less
		// snapshots on every tick.
		if (tickAccumulator < CleanJoinConfig.SNAPSHOT_INTERVAL_TICKS.get()) return;
		tickAccumulator = 0;
	
		// 3. Iterate entities and players on the main thread (NMS access safety)
		ServerLevel overworld = server.overworld();
		List<MobSnapshot> mobSnapshots = captureSnapshots(overworld);
		// With no mobs in the scan box, nothing is analysed and any previous result that is still
		// pending stays in the map until the next flush.
		if (mobSnapshots.isEmpty()) return;
		
		List<PlayerSnapshot> playerSnapshots = capturePlayerSnapshots(server);
		
		// 4. Send the calculation logic to the Virtual Thread
		//note: '.exceptionally()' already returns a CompletableFuture, but we are not using the result right away, so the call will not wait.
		CompletableFuture.runAsync(() ->
			{
				// This runs on a virtual thread and only reads the two immutable snapshot lists,
				// so it must not touch any level or entity object.
				AnalysisResult result =analyzeSnapshot(mobSnapshots, playerSnapshots);
				// A fixed key means a newer result overwrites an unflushed older one; only the
				// most recent analysis is ever applied.
				pendingResults.put("latest", result); // Save the result --> apply on the next SERVER_TICK
			}, analyzerPool
		).exceptionally(ex -> {
			// Returning null lets the failure end here; no result is stored, so the next flush
			// sees nothing for this cycle.
			CleanJoin.LOGGER.error("[CleanJoin] Snapshot analysis failed", ex);
			return null;
		});
	}
	
	// ---------------------------------------------------------------------------
	// Main thread: collect entity snapshots (SAFE - NMS access here)
	// ---------------------------------------------------------------------------
	
	private List<MobSnapshot> captureSnapshots(ServerLevel level) {
	
		int radius = CleanJoinConfig.SNAPSHOT_SCAN_RADIUS.get();
		// Scan an AABB around the world spawn
		net.minecraft.core.BlockPos spawn = level.getSharedSpawnPos();
		// The box spans the full build height, so only the horizontal radius limits the scan. For
		// example, spawn x=0 with radius 128 covers x from -128 to 128.
		net.minecraft.world.phys.AABB scanBox = new net.minecraft.world.phys.AABB(
			spawn.getX() - radius, level.getMinBuildHeight(), spawn.getZ() - radius,
			spawn.getX() + radius, level.getMaxBuildHeight(),  spawn.getZ() + radius
		);
	
		List<MobSnapshot> snapshots = new ArrayList<>();
	
		// If entity iteration throws partway through, the mobs gathered so far are still returned,
		// and the error is only logged.
		ArclightSafetyUtil.safeRun("captureSnapshots", () -> {
			for (net.minecraft.world.entity.Mob mob :
				level.getEntitiesOfClass(net.minecraft.world.entity.Mob.class, scanBox)) {
				snapshots.add(new MobSnapshot(
					mob.getUUID(),
					mob.getX(), mob.getZ(),
					mob.getHealth(),
					mob instanceof net.minecraft.world.entity.monster.Monster, // isHostile
					mob.isNoAi()
				));
			}
		});
	
		// The list is handed to another thread, so it is wrapped read-only before it leaves the
		// main thread.
		return Collections.unmodifiableList(snapshots);
	}
	
	private List<PlayerSnapshot> capturePlayerSnapshots(net.minecraft.server.MinecraftServer server) {
	
		List<PlayerSnapshot> list = new ArrayList<>();
		for (net.minecraft.server.level.ServerPlayer p : server.getPlayerList().getPlayers()) {
			list.add(new PlayerSnapshot(p.getUUID(), p.getX(), p.getZ()));
		}
		return Collections.unmodifiableList(list);
	}
	
	// ---------------------------------------------------------------------------
	// Async thread: decision logic (pure math, no NMS access)
	// ---------------------------------------------------------------------------
	
	private AnalysisResult analyzeSnapshot(List<MobSnapshot> mobs, List<PlayerSnapshot> players) {
	
		// The cap limits only throttling. Restoring grows without a limit.
		int maxThrottle    = CleanJoinConfig.SNAPSHOT_MAX_THROTTLE.get();
	
		// If there are no players online, all passive mobs can be NoAI
		if (players.isEmpty()) {
	
			Set<UUID> throttle = new HashSet<>();
			for (MobSnapshot mob : mobs) {
				// With no players online, every passive mob that is still running AI is throttled,
				// up to SNAPSHOT_MAX_THROTTLE a cycle, and nothing is restored.
				if (!mob.isHostile() && !mob.hasNoAI() && throttle.size() < maxThrottle) throttle.add(mob.uuid());
			}
			return throttle.isEmpty() ? AnalysisResult.EMPTY
				: new AnalysisResult(Collections.unmodifiableSet(throttle), Set.of());
		}
	
		Set<UUID> shouldThrottle = new HashSet<>();
		Set<UUID> shouldRestore  = new HashSet<>();
	
		for (MobSnapshot mob : mobs) {
	
			if (mob.isHostile()) continue; // Hostile mobs are not touched; only passive mobs may be NoAI
	
			double dist = closestHorizontalDist(mob.x(), mob.z(), players);
	
			// The 32-block throttle distance and the 24-block restore distance leave a gap. A
			// passive mob between 24 and 32 blocks from the nearest player keeps whatever state it
			// has, which stops it from flipping back and forth.
			if (!mob.hasNoAI() && dist > 32.0) {
				// Passive mob, running AI, distance from player > 32 blocks --> NoAI
				if (shouldThrottle.size() < maxThrottle) shouldThrottle.add(mob.uuid());
	
			} else if (mob.hasNoAI() && dist <= 24.0) {
				// The mob is asleep but has a player nearby (margin of 8 blocks) → Restore,
				// which the flush applies only to a mob this manager put to sleep
				shouldRestore.add(mob.uuid());
			}
		}
	
		if (shouldThrottle.isEmpty() && shouldRestore.isEmpty()) return AnalysisResult.EMPTY;
	
		return new AnalysisResult(
			Collections.unmodifiableSet(shouldThrottle),
			Collections.unmodifiableSet(shouldRestore)
		);
	}
	
	/** Calculate the horizontal (2D) distance to the nearest player in the list. */
	private static double closestHorizontalDist(double mobX, double mobZ,
		List<PlayerSnapshot> players) {
			
		// Players is never empty here, so minSq is always replaced. Comparing squared distances
		// avoids one sqrt per player. For example, dx=3 and dz=4 give sq=25, and the result is 5.
		double minSq = Double.MAX_VALUE;
		for (PlayerSnapshot p : players) {
			double dx = p.x() - mobX, dz = p.z() - mobZ;
			double sq = dx * dx + dz * dz;
			if (sq < minSq) minSq = sq;
		}
		return Math.sqrt(minSq);
	}
	
	// ---------------------------------------------------------------------------
	// Main thread: apply analysis results to entities (SAFE - NMS access)
	// ---------------------------------------------------------------------------
	
	private void flushPendingResults(net.minecraft.server.MinecraftServer server) {
	
		AnalysisResult result = pendingResults.remove("latest");
		// Comparing by identity against EMPTY skips the shared empty result without iterating it.
		if (result == null || result == AnalysisResult.EMPTY) return;
	
		ServerLevel overworld = server.overworld();
	
		// Throttle: set NoAI on the mobs listed
		for (UUID uuid : result.shouldThrottle()) {
	
			// A UUID whose mob has since despawned or left the overworld is skipped silently.
			if (overworld.getEntity(uuid) instanceof net.minecraft.world.entity.Mob mob) {
				ArclightSafetyUtil.safeRun("setNoAI-throttle", () -> { mob.addTag(THROTTLED_TAG); applyNoAI(mob, true); });
			}
		}
	
		// Restore: unset NoAI on the mobs this manager throttled; one frozen by a command keeps it
		for (UUID uuid : result.shouldRestore()) {
	
			if (overworld.getEntity(uuid) instanceof net.minecraft.world.entity.Mob mob && mob.removeTag(THROTTLED_TAG)) {
				ArclightSafetyUtil.safeRun("setNoAI-restore", () -> applyNoAI(mob, false));
			}
		}
	}
	
	/**
	 * Set or unset NoAI via the setter. If the setter fails, fall back to an NBT round trip.
	 */
	private static void applyNoAI(net.minecraft.world.entity.Mob mob, boolean noAI) {
	
		// Method 1: use the setter directly
		try {
			// The NBT round trip below runs only when this setter throws.
			mob.setNoAi(noAI);
		} catch (Exception ignored) {
			// Method 2 (fallback): edit the NBT and load it back
			//  - saveWithoutId() → modify "NoAI" tag
			//  - Entity.load() applies the modified tag
			try {
			
				net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
				// The mob's full state is saved and reloaded, so every other field goes through
				// load() along with NoAI.
				mob.saveWithoutId(tag);
				tag.putBoolean("NoAI", noAI);
				mob.load(tag);
			} catch (Exception nbtEx) {
				// NBT fallback failed → log and skip
				CleanJoin.LOGGER.warn("[CleanJoin] Could not set NoAI on {}: {}",
					mob.getUUID(), nbtEx.getMessage());
			}
		}
	}
	
	// ---------------------------------------------------------------------------
	// Shutdown
	// ---------------------------------------------------------------------------
	
	public void shutdown() {
		// Only this manager's pool ends; a new instance from getInstance() gets a pool of its own.
		analyzerPool.shutdownNow();
		pendingResults.clear();
		// Clearing INSTANCE makes the next getInstance() build a fresh manager with its counter
		// reset to 0.
		INSTANCE=null;
	}
}
