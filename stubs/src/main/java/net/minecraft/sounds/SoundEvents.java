// Stand-in for the game's SoundEvents.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** The vanilla sounds the mod names, registered into ForgeRegistries.SOUND_EVENTS. */
public class SoundEvents {
    public static final SoundEvent f_12019_ = register("entity.item.pickup");
    /**
     * A direct holder; the game's is a registry reference.
     */
    public static final Holder<SoundEvent> f_12490_ = Holder.m_205709_(register("ui.button.click"));

    private static SoundEvent register(String name) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        SoundEvent event = SoundEvent.m_262824_(id);
        ForgeRegistries.SOUND_EVENTS.register(id, event);
        return event;
    }
}
