// Stand-in for the game's SoundManager.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class SoundManager {
    /** Sounds playing now: one-shots end at the next client tick, looping and tickable ones when stopped. */
    private final Set<SoundInstance> playing = new LinkedHashSet<>();

    public void m_120367_(SoundInstance sound) {
        if (sound == null) return;
        // Prints the location and keeps the sound instead of playing audio, unlike the game.
        System.out.println("sound " + sound.m_7904_());
        playing.add(sound);
    }

    public void m_120399_(SoundInstance sound) {
        if (playing.remove(sound)) stopped(sound);
    }

    /** A looping or tickable sound does not end by itself, so its end is heard (and printed). */
    private static void stopped(SoundInstance sound) {
        if (sound instanceof TickableSoundInstance || sound instanceof AbstractSoundInstance a && a.isLooping()) {
            System.out.println("sound stopped " + sound.m_7904_());
        }
    }

    public boolean m_120403_(SoundInstance sound) {
        return playing.contains(sound);
    }

    public Collection<ResourceLocation> m_120354_() {
        return ForgeRegistries.SOUND_EVENTS.getKeys();
    }

    /** One client tick: tickable sounds tick, finished ones are dropped. */
    public void tick() {
        // Plain sounds end at the first tick after play here; in the game they last until their
        // audio finishes.
        List<SoundInstance> now = new ArrayList<>(playing);
        for (SoundInstance s : now) {
            if (s instanceof TickableSoundInstance t) {
                t.m_7788_();
                if (t.m_7801_() && playing.remove(s)) stopped(s);
            } else if (!(s instanceof AbstractSoundInstance a && a.isLooping())) {
                playing.remove(s);
            }
        }
    }

    public void stopAll() {
        playing.clear();
    }
}
