// Stand-in for the game's InputConstants.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class InputConstants {
    /** Key codes (GLFW) held right now; the game's key verb holds a key only while it is delivered. */
    public static final Set<Integer> HELD = new HashSet<>();

    public static boolean m_84830_(long window, int key) {
        return HELD.contains(key);
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE
    }

    public static final class Key {
        private final Type type;
        private final int value;

        public Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type m_84868_() { return type; }

        public int m_84873_() { return value; }
    }
}
