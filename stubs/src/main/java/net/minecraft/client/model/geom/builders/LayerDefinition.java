// Stand-in for the game's LayerDefinition.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

public class LayerDefinition {
    private final MeshDefinition mesh;
    /**
     * Texture size is kept but unused here; the game's baked parts map cube UVs with it.
     */
    private final int textureWidth;
    private final int textureHeight;

    private LayerDefinition(MeshDefinition mesh, int textureWidth, int textureHeight) {
        this.mesh = mesh;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
    }

    public static LayerDefinition m_171565_(MeshDefinition mesh, int textureWidth, int textureHeight) {
        return new LayerDefinition(mesh, textureWidth, textureHeight);
    }

    /** A fresh root whose children are the mesh's parts at their rest offsets. */
    public ModelPart m_171564_() {
        Map<String, ModelPart> children = new LinkedHashMap<>();
        mesh.parts.forEach((name, o) -> children.put(name, new ModelPart(o[0], o[1], o[2])));
        return new ModelPart(children);
    }
}
