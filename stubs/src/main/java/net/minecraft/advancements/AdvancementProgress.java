// Stand-in for the game's AdvancementProgress.
package net.minecraft.advancements;

/** Whether a player has an advancement. */
public class AdvancementProgress {
    private boolean done;

    public AdvancementProgress() {}

    public boolean m_8193_() { return done; }

    public void setDone(boolean done) { this.done = done; }
}
