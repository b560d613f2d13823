// Stand-in for Arclight's NeoForge bridge: only a marker class that tells a hybrid (Bukkit) server.
// Kept apart: only the arclight profile compiles it and puts it on the example's class path.
package io.izzel.arclight.neoforge;

public final class ArclightNeoForge {
}
