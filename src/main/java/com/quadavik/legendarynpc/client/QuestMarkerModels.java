/*
 * Maps four quest marker names to model locations at entity/<name> in the legendarynpc namespace.
 * The LinkedHashMap keeps registration order, so iteration follows the order the names are
 * registered.
 */
package com.quadavik.legendarynpc.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class QuestMarkerModels {
    public static final Map<String, ResourceLocation> MODELS = new LinkedHashMap<>();

    static {
        register("exclamation_point");
        register("question_mark");
        register("blue_exclamation_point");
        register("blue_question_mark");
    }

    private static void register(String name) {
        MODELS.put(name, new ResourceLocation("legendarynpc", "entity/" + name));
    }

    private QuestMarkerModels() {
    }
}
