// Stand-in for the game's LevelEvent.
package net.minecraftforge.event.level;

import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;

public class LevelEvent extends Event {
    private final Level level;

    public LevelEvent(Level level) {
        this.level = level;
    }

    /**
     * Returns Level; Forge returns LevelAccessor.
     */
    public Level getLevel() {
        return level;
    }

    public static class Save extends LevelEvent {
        public Save(Level level) {
            super(level);
        }
    }
}
