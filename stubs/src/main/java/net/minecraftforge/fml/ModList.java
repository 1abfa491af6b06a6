// Stand-in for the game's ModList.
package net.minecraftforge.fml;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        // Fixed list, unlike Forge.
        return "legendarynpc".equals(modId);
    }
}
