package com.quadavik.legendarynpc.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quadavik.legendarynpc.dialog.action.Actions;
import com.quadavik.legendarynpc.dialog.conditions.Conditions;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/** The editor offers exactly the condition and action types the server can run. */
class DialogSchemaTest {

    /** The type names a server-side registry (Conditions / Actions) handles. */
    private static Set<String> served(Class<?> registryOwner) throws ReflectiveOperationException {
        Field f = registryOwner.getDeclaredField("REGISTRY");
        f.setAccessible(true);
        return new TreeSet<>(((Map<String, ?>) f.get(null)).keySet());
    }

    @Test
    void editorTypesAreServerTypes() throws ReflectiveOperationException {
        Set<String> conditions = served(Conditions.class);
        assertEquals(conditions, new TreeSet<>(Arrays.asList(DialogSchema.CONDITION_TYPES)), "condition types");
        assertEquals(served(Actions.class), new TreeSet<>(Arrays.asList(DialogSchema.ACTION_TYPES)), "action types");
        for (String t : DialogSchema.HIDDEN_IF_TYPES)
            assertTrue(conditions.contains(t), "hidden_if type unknown to the server: " + t);
    }
}
