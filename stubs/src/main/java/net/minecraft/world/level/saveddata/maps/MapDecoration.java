// Stand-in for the game's MapDecoration.
package net.minecraft.world.level.saveddata.maps;

public class MapDecoration {
    public enum Type {
        PLAYER,
        FRAME,
        RED_MARKER,
        BLUE_MARKER,
        TARGET_X,
        TARGET_POINT,
        PLAYER_OFF_MAP,
        PLAYER_OFF_LIMITS,
        MANSION,
        MONUMENT,
        /**
         * Gives icon byte 10 here; the game lists banner types before it.
         */
        RED_X;

        public byte m_78809_() { return (byte) ordinal(); }
    }
}
