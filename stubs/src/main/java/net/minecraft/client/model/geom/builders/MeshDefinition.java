// Stand-in for the game's MeshDefinition.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.Map;

/** Named parts with their rest offsets (model units); cubes are not kept. */
public class MeshDefinition {
    /**
     * Parts form one flat level, where the game's mesh is a tree of part definitions under a root.
     */
    final Map<String, float[]> parts = new LinkedHashMap<>();

    public MeshDefinition addPart(String name, float x, float y, float z) {
        parts.put(name, new float[] {x, y, z});
        return this;
    }
}
