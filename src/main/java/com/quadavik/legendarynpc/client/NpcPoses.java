package com.quadavik.legendarynpc.client;

import com.quadavik.legendarynpc.config.NpcDefinition;
import com.quadavik.legendarynpc.entity.NpcEntity;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Per-body-part pose lookup for NPC models (head/body/arms/legs): a map of part name →
 * {@link NpcDefinition.PosePart}.
 * <ul>
 *   <li>{@link #resolve} applies precedence: a per-entity client override wins; otherwise the
 *       NPC's definition pose is used.</li>
 *   <li>{@link #setOverride}/{@link #clearOverride} set or drop a preview pose on ONE entity
 *       without touching its definition.</li>
 * </ul>
 * Map entries are stored by reference (no cloning).
 */
public final class NpcPoses {

    private NpcPoses() {}

    /** The posable parts. */
    public static final List<String> PARTS =
            List.of("head", "body", "right_arm", "left_arm", "right_leg", "left_leg");

    /** entity → pose map preview override (absent = use the definition). */
    private static final Map<NpcEntity, Map<String, NpcDefinition.PosePart>> OVERRIDES = new WeakHashMap<>();

    /** Sets a pose-preview override on one entity. */
    public static void setOverride(NpcEntity e, Map<String, NpcDefinition.PosePart> pose) {
        // A null pose is stored but acts like no override, because resolve falls back to the
        // definition on null.
        if (e != null) OVERRIDES.put(e, pose);
    }

    /** Drops the pose-preview override for the entity (the definition pose applies again). */
    public static void clearOverride(NpcEntity e) {
        if (e != null) OVERRIDES.remove(e);
    }

    /**
     * A pose-preview override wins, else the definition's pose.
     * May return null when neither exists.
     */
    public static Map<String, NpcDefinition.PosePart> resolve(NpcEntity e) {
        if (e == null) return null;
        Map<String, NpcDefinition.PosePart> ov = OVERRIDES.get(e);
        // The caller's map is returned as is, so later edits to it show up without another
        // setOverride.
        if (ov != null) return ov;
        NpcDefinition def = e.definition();
        // This is null when there is no definition or appearance, and the pose itself may also be
        // null.
        return (def == null || def.appearance == null) ? null : def.appearance.pose;
    }

    /** Human-readable part label. */
    public static String label(String part) {
        // part must not be null, because switching on a null String throws NullPointerException.
        return switch (part) {
            case "head" -> "Head";
            case "body" -> "Body";
            case "right_arm" -> "Right arm";
            case "left_arm" -> "Left arm";
            case "right_leg" -> "Right leg";
            case "left_leg" -> "Left leg";
            // Unknown parts are shown by their raw name.
            default -> part;
        };
    }
}
