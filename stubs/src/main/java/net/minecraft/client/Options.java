// Stand-in for the game's Options.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/**
 * Returns the argument; the game consults a stored setting.
 */
public class Options {
    public final KeyMapping f_92095_ = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping f_92092_ = new KeyMapping("key.inventory", InputConstants.Type.KEYSYM, 69, "key.categories.inventory");

    public float m_92141_(float fallback) {
        return fallback;
    }
}
