// Stand-in for the game's LootContextParamSets.
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParamSets {
    public static final LootContextParamSet f_81416_ = new LootContextParamSet();

    private LootContextParamSets() {}
}
