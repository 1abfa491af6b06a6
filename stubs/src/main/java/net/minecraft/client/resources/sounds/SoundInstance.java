// Stand-in for the game's SoundInstance.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    ResourceLocation m_7904_();

    default boolean m_7784_() { return false; }

    enum Attenuation {
        NONE, LINEAR
    }
}
