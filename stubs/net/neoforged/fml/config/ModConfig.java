// Stand-in for FML's ModConfig: only the config type the mod registers.
package net.neoforged.fml.config;

public final class ModConfig {

    private ModConfig() {}

    /** SERVER configs live in each world's serverconfig folder and load when the server starts. */
    public enum Type {
        SERVER
    }
}
