package com.cysalin.cleanjoin.util;

import com.cysalin.cleanjoin.CleanJoin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/**
 * Bukkit Spawn Point Predictor.
 * Reads the configuration file of a spawn-managing plugin (EssentialsSpawn,
 * Multiverse-Core) and returns the ChunkPos of the configured spawn point.
 *
 */
public final class BukkitSpawnPredictor {

	// Design
    // 1. Read the plugin yml file specified
    // 2. Find the rows that have "x:" and "z:" for a specific section (e.g. "default")
    // 3. Return the ChunkPos of that coordinate

    /**
     * Pattern to find an int/double coordinate at the start of a line.
     * Example: "x: 128.5", "z:-64.0"
     */
    private static final Pattern COORD_PATTERN = Pattern.compile(
        "^\\s*([xyz]):\\s*(-?[\\d.]+)",
        Pattern.MULTILINE
    );

    private BukkitSpawnPredictor() {
        // Utility class — not instantiable
    }

    /**
     * Try to predict the main spawn point from the Bukkit plugin.
     * Return {@code null} if no plugin or parse failed.
     *
     * @param player ServerPlayer joining
     @return ChunkPos spawn point estimates, or {@code null}
     */
    public static ChunkPos predict(ServerPlayer player) {
        // EssentialsSpawn is tried first. Multiverse is consulted only when Essentials gives no
        // result.
        ChunkPos essentials = tryEssentials();
        if (essentials != null) {
            CleanJoin.LOGGER.debug("[CleanJoin] Spawn prediction via EssentialsSpawn: {}", essentials);
            return essentials;
        }

        ChunkPos multiverse = tryMultiverse();
        if (multiverse != null) {
            CleanJoin.LOGGER.debug("[CleanJoin] Spawn prediction via Multiverse-Core: {}", multiverse);
            return multiverse;
        }

        return null;
    }

    // Try to read the spawn.yml file of EssentialsSpawn.
    // Expected structure of spawn.yml:
    // spawns:
    // default:
    // x: 128.5
    // y: 64.0
    // z: -64.0
    // yaw: 0.0
    // pitch: 0.0
    // main_world:
    // x: 0.5
    // y: 70.0
    // z: 0.5
    private static ChunkPos tryEssentials() {
		final Path path = Path.of("plugins", "Essentials", "spawn.yml");
        // An IOException is rethrown unchecked so that safeGet turns it into a null result. A
        // missing file also returns null.
        return ArclightSafetyUtil.safeGet("essentials-predict", null, () -> {
            if (!Files.exists(path)) {
				return null;
			}
            String content;
            try {
            	content = Files.readString(path);
            } catch (IOException e) {
            	throw new RuntimeException(e);
            }
            return extractCoords(content, "default");
        });
    }

    // Try to read the worlds.yml file of Multiverse-Core.
    // Partial structure of worlds.yml:
    // world:
    // spawn:
    // location:
    // x: 0.5
    // y: 70.0
    // z: 0.5
    private static ChunkPos tryMultiverse() {
		final Path path = Path.of("plugins", "Multiverse-Core", "worlds.yml");
        return ArclightSafetyUtil.safeGet("multiverse-predict", null, () -> {
            if (!Files.exists(path)) {
				return null;
			}
            String content;
            try {
            	content = Files.readString(path);
            } catch (IOException e) {
            	throw new RuntimeException(e);
            }
            // Multiverse stores entries by world name directly, there is no "default" key
            // Take the section starting at "world:"
            int worldIdx = content.indexOf("world:");
            if (worldIdx < 0) return null;
            // Passing a null section parses from that point to the end of the file, so the
            // coordinates can come from a later world's entry.
            return extractCoords(content.substring(worldIdx), null);
        });
    }

    /**
     * Extract x/z from a yml section string.
     *
     * @param yaml Content file yml
     @param section Section key to find (e.g. "default"). null → read the whole content.
     @return ChunkPos or null if it could not be parsed
     */
    private static ChunkPos extractCoords(String yaml, String section) {
        String target = yaml;

        if (section != null) {
            // The search is plain substring matching, not YAML structure. The first occurrence of
            // "default:" is used wherever it appears.
            int idx = yaml.indexOf(section + ":");
            if (idx < 0) return null;
            target = yaml.substring(idx);
        }

        Double x = null, z = null;
        Matcher m = COORD_PATTERN.matcher(target);
        // Only the first x and the first z after the section start are kept. They may come from
        // different later sections if one of them is missing.
        while (m.find()) {
        	String axis = m.group(1);
        	// The pattern [\d.]+ can match text such as "1.2.3" or ".", which makes parseDouble
        	// throw. safeGet then turns that into null.
        	double val = Double.parseDouble(m.group(2));
            if ("x".equals(axis) && x == null) x = val;
            if ("z".equals(axis) && z == null) z = val;
        }

        if (x == null || z == null) return null;

        // Block coordinates → chunk coordinates
        return new ChunkPos((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }
}
