// Stand-in for FML's ModContainer: records the mod's config specs, and loads them for the host.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {

    private final String modId;
    private final Map<ModConfig.Type, ModConfigSpec> configs = new EnumMap<>(ModConfig.Type.class);

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        configs.put(type, spec);
    }

    /** Host side, when a server starts: loads the SERVER config from {@code <serverConfigDir>/<modid>-server.toml}. */
    public void loadServerConfigs(Path serverConfigDir) {
        ModConfigSpec spec = configs.get(ModConfig.Type.SERVER);
        if (spec != null) spec.load(serverConfigDir.resolve(modId + "-server.toml"));
    }
}
