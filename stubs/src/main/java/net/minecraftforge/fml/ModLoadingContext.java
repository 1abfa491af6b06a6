// Stand-in for the game's ModLoadingContext.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private final List<ModConfig> configs = new ArrayList<>();
    private String activeModId = "legendarynpc";

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** Binds the spec to <configdir>/<modid>-<type>.toml and loads the file if it exists. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        // Server configs too land in the config folder; Forge puts them per world under
        // serverconfig.
        ModConfig config = new ModConfig(type, spec, activeModId);
        configs.add(config);
        spec.bind(config.getFullPath());
        spec.load();
    }

    /** The configs registered so far. */
    public List<ModConfig> configs() {
        return configs;
    }

    public void reset(String modId) {
        configs.clear();
        activeModId = modId;
    }
}
