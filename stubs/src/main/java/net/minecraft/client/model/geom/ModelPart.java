// Stand-in for the game's ModelPart.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/** A part's pose (offset, rotation in radians, visibility) and its named children; nothing is drawn. */
public final class ModelPart {
    public float f_104200_;
    public float f_104201_;
    public float f_104202_;
    public float f_104203_;
    public float f_104204_;
    public float f_104205_;
    public boolean f_104207_ = true;
    private final Map<String, ModelPart> children;

    /**
     * Takes children only, where the game's constructor also takes the part's cubes, which this
     * stub never keeps.
     */
    public ModelPart(Map<String, ModelPart> children) {
        this.children = children;
    }

    public ModelPart(float x, float y, float z) {
        this(new LinkedHashMap<>());
        this.f_104200_ = x;
        this.f_104201_ = y;
        this.f_104202_ = z;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    /** Copies the other part's offset and rotation. */
    public void m_104315_(ModelPart other) {
        this.f_104203_ = other.f_104203_;
        this.f_104204_ = other.f_104204_;
        this.f_104205_ = other.f_104205_;
        this.f_104200_ = other.f_104200_;
        this.f_104201_ = other.f_104201_;
        this.f_104202_ = other.f_104202_;
    }
}
