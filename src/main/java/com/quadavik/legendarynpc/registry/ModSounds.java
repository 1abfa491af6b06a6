/*
 * Registers the mod's sound events through one helper that turns each name into a sound event in
 * the legendarynpc namespace. Every public field calls the helper during static initialization, so
 * all 22 sounds are queued on SOUNDS when the class loads. They are created only when Forge fires
 * the sound-event registry event.
 */
package com.quadavik.legendarynpc.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModSounds {
    private ModSounds() {}

    /**
     * Must stay above the fields that call register: static initializers run in textual order, so
     * a later declaration would leave SOUNDS null at the first register call and class loading
     * would throw.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "legendarynpc");

    /**
     * Uses the name both as the registry key and as the path of the sound's ResourceLocation, so
     * the two ids always match. The name must use valid path characters, or the ResourceLocation
     * constructor throws when the supplier runs, and a repeated name is rejected by
     * DeferredRegister.
     */
    private static RegistryObject<SoundEvent> register(String name) {
        return SOUNDS.register(name, () -> {
            ResourceLocation id = new ResourceLocation("legendarynpc", name);
            return SoundEvent.m_262824_(id);
        });
    }

    public static final RegistryObject<SoundEvent> SELECTION = register("selection");
    public static final RegistryObject<SoundEvent> ANSWER = register("answer");
    public static final RegistryObject<SoundEvent> DENIED = register("denied");
    public static final RegistryObject<SoundEvent> BUY = register("buy");
    public static final RegistryObject<SoundEvent> LEVELUP = register("levelup");
    public static final RegistryObject<SoundEvent> UNLOCKED = register("unlocked");
    public static final RegistryObject<SoundEvent> MAX_LEVEL = register("max_level");
    public static final RegistryObject<SoundEvent> RESTOCK = register("restock");
    public static final RegistryObject<SoundEvent> BLAB = register("blab");
    public static final RegistryObject<SoundEvent> BLAB2 = register("blab2");
    public static final RegistryObject<SoundEvent> BLAB3 = register("blab3");
    public static final RegistryObject<SoundEvent> BLAB4 = register("blab4");
    public static final RegistryObject<SoundEvent> SELECT_NPC = register("select_npc");
    public static final RegistryObject<SoundEvent> UNSELECT_NPC = register("unselect_npc");
    public static final RegistryObject<SoundEvent> ROTATE = register("rotate");
    public static final RegistryObject<SoundEvent> TELEPORT = register("teleport");
    public static final RegistryObject<SoundEvent> OPEN_SHOP = register("open_shop");
    public static final RegistryObject<SoundEvent> QUEST_START = register("quest_start");
    public static final RegistryObject<SoundEvent> QUEST_END = register("quest_end");
    public static final RegistryObject<SoundEvent> OBJECTIVE_DONE = register("objective_done");
    public static final RegistryObject<SoundEvent> REWARD = register("reward");
    public static final RegistryObject<SoundEvent> QUEST_OPEN = register("quest_open");
}
