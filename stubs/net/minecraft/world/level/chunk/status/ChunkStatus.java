// Stand-in for Minecraft's ChunkStatus: only FULL, a chunk ready for play.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {

    public static final ChunkStatus FULL = new ChunkStatus();

    private ChunkStatus() {}
}
