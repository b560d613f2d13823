// Stand-in for Minecraft's ChunkResult: a chunk, or the error why it can't be had.
package net.minecraft.server.level;

public record ChunkResult<T>(T value, String error) {

    public static <T> ChunkResult<T> of(T value) {
        return new ChunkResult<>(value, null);
    }

    public static <T> ChunkResult<T> error(String error) {
        return new ChunkResult<>(null, error);
    }

    public T orElse(T fallback) {
        return error == null ? value : fallback;
    }
}
