// Stand-in for the game's KeyMapping.
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraftforge.client.settings.KeyConflictContext;

public class KeyMapping {
    /** Every mapping made, by name (e.g. "key.legendarynpc.open_quests"). */
    public static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final String category;
    private InputConstants.Key key;
    private boolean down;

    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        // The conflict context is dropped here, while Forge's KeyMapping keeps it for its conflict
        // checks.
        this(name, type, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = new InputConstants.Key(type, keyCode);
        ALL.put(name, this);
    }

    public boolean m_90832_(int keyCode, int scanCode) {
        // The scan code is ignored here, unlike the game, which matches a scan-code binding
        // against it when the key code is unknown.
        return key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() == keyCode;
    }

    public boolean m_90857_() { return down; }

    public InputConstants.Key getKey() { return key; }

    public String getName() { return name; }

    /** Held state, set by the game while the key (or mouse button) is pressed. */
    public void setDown(boolean down) { this.down = down; }

    /** A mapping by full name, or by the part after the last dot ("open_quests"); null if none. */
    public static KeyMapping byName(String name) {
        KeyMapping m = ALL.get(name);
        if (m != null) return m;
        for (KeyMapping k : ALL.values()) {
            if (k.name.endsWith("." + name)) return k;
        }
        return null;
    }

    /** Marks every keyboard mapping bound to this key code as held or released. */
    public static void setKeyDown(int keyCode, boolean down) {
        for (KeyMapping k : ALL.values()) {
            if (k.m_90832_(keyCode, 0)) k.down = down;
        }
    }
}
