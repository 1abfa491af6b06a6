// Stand-in for the game's MusicManager.
package net.minecraft.client.sounds;

public class MusicManager {
    public void m_120186_() {
    }
}
