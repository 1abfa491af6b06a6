// Stand-in for the game's SimpleSoundInstance.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(ResourceLocation location, SoundSource source, float volume, float pitch,
                               RandomSource random, boolean looping, int delay, SoundInstance.Attenuation attenuation,
                               double x, double y, double z, boolean relative) {
        // x, y and z are accepted but dropped, unlike the game, where they set where the sound
        // plays.
        super(location, source, random);
        this.f_119573_ = volume;
        this.f_119574_ = pitch;
        this.f_119578_ = looping;
        this.f_119579_ = delay;
        this.f_119580_ = attenuation;
        this.f_119582_ = relative;
    }

    public static SimpleSoundInstance m_119752_(SoundEvent event, float pitch) {
        return m_119755_(event, pitch, 0.25F);
    }

    public static SimpleSoundInstance m_119755_(SoundEvent event, float pitch, float volume) {
        return new SimpleSoundInstance(event.m_11660_(), SoundSource.MASTER, volume, pitch, RandomSource.m_216327_(),
                false, 0, SoundInstance.Attenuation.NONE, 0.0D, 0.0D, 0.0D, true);
    }

    public static SimpleSoundInstance m_263171_(Holder<SoundEvent> event, float pitch) {
        return m_119752_(event.m_203334_(), pitch);
    }
}
