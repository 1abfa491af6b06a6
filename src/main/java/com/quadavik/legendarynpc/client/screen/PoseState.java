/*
 * Holds a pose as six doubles per part, loaded once from the stored NPC definition and then edited
 * in place. poseAxis, setPoseAxis and poseMap call loadPoseState first, which seeds every part in
 * NpcPoses.PARTS with zeros and overwrites them from the definition. After that, poseLoaded blocks
 * reloading, so a different editingId has no effect until the flag is cleared. poseMap converts
 * back to PosePart objects, posePoints and samePose snapshot and compare, and the slider helpers
 * map offsets to a 0–1 range.
 */
package com.quadavik.legendarynpc.client.screen;

import com.quadavik.legendarynpc.client.NpcPoses;
import com.quadavik.legendarynpc.config.NpcDefinition;
import com.quadavik.legendarynpc.config.NpcDefinitionManager;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The pose editor's working values — per part, six values: X/Y/Z rotation and
 * X/Y/Z offset in ±0.5 blocks. Pure value math, no widgets.
 */
public final class PoseState {
    /** Per part, six values: X/Y/Z rotation and X/Y/Z offset blocks. */
    final Map<String, double[]> poseState = new LinkedHashMap<>();
    /**
     * Once true, loadPoseState returns at once; clearing it is the only way to reload.
     */
    boolean poseLoaded = false;
    /** Offsets clamp to ±this many blocks. */
    static final double OFFSET_RANGE = 0.5;
    /** Offset slider step in blocks. */
    static final double OFFSET_STEP = 0.05;

    void loadPoseState(String editingId) {
        if (poseLoaded) return;
        poseLoaded = true;
        poseState.clear();
        // Only listed parts get arrays; definition entries under other names are skipped below.
        for (String part : NpcPoses.PARTS) poseState.put(part, new double[]{0, 0, 0, 0, 0, 0});
        NpcDefinition def = NpcDefinitionManager.get(editingId);
        if (def == null || def.appearance == null || def.appearance.pose == null) return;
        for (Map.Entry<String, NpcDefinition.PosePart> entry : def.appearance.pose.entrySet()) {
            double[] axes = poseState.get(entry.getKey());
            if (axes == null || entry.getValue() == null) continue;
            axes[0] = entry.getValue().x;
            axes[1] = entry.getValue().y;
            axes[2] = entry.getValue().z;
            axes[3] = entry.getValue().offsetX;
            axes[4] = entry.getValue().offsetY;
            axes[5] = entry.getValue().offsetZ;
        }
    }

    /** {@code axis} 0–2 = X/Y/Z rotation, 3–5 = X/Y/Z offset. */
    double poseAxis(String editingId, String part, int axis) {
        loadPoseState(editingId);
        double[] axes = poseState.get(part);
        // An unknown part reads as 0; an axis outside 0–5 throws ArrayIndexOutOfBoundsException.
        return axes == null ? 0.0 : axes[axis];
    }

    void setPoseAxis(String editingId, String part, int axis, double value) {
        loadPoseState(editingId);
        double[] axes = poseState.get(part);
        // Setting an unknown part does nothing.
        if (axes != null) axes[axis] = value;
    }

    /** The working pose, all-zero parts omitted. */
    Map<String, NpcDefinition.PosePart> poseMap(String editingId) {
        loadPoseState(editingId);
        Map<String, NpcDefinition.PosePart> out = new LinkedHashMap<>();
        for (Map.Entry<String, double[]> entry : poseState.entrySet()) {
            double[] axes = entry.getValue();
            // All-zero parts are left out, so neutral parts are not written back.
            if (isPoseEmpty(axes)) continue;
            NpcDefinition.PosePart part = new NpcDefinition.PosePart();
            part.x = axes[0];
            part.y = axes[1];
            part.z = axes[2];
            part.offsetX = axes[3];
            part.offsetY = axes[4];
            part.offsetZ = axes[5];
            out.put(entry.getKey(), part);
        }
        return out;
    }

    static boolean isPoseEmpty(double[] axes) {
        for (double v : axes) if (v != 0.0) return false;
        return true;
    }

    /**
     * Swaps left and right for arms and legs; any other part, such as one not named here, gives
     * null.
     */
    static String poseCounterpart(String part) {
        return switch (part) {
            case "left_arm" -> "right_arm";
            case "right_arm" -> "left_arm";
            case "left_leg" -> "right_leg";
            case "right_leg" -> "left_leg";
            default -> null;
        };
    }

    /** Snapshot (deep copy) of the working pose. */
    Map<String, double[]> posePoints(String editingId) {
        Map<String, double[]> copy = new LinkedHashMap<>();
        for (Map.Entry<String, double[]> entry : poseState.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().clone());
        }
        return copy;
    }

    /**
     * Needs the same keys (size check plus lookup) and exactly equal values per axis.
     */
    static boolean samePose(Map<String, double[]> a, Map<String, double[]> b) {
        if (a.size() != b.size()) return false;
        for (Map.Entry<String, double[]> entry : a.entrySet()) {
            double[] other = b.get(entry.getKey());
            if (other == null || !Arrays.equals(entry.getValue(), other)) return false;
        }
        return true;
    }

    /** Map a ±{@link #OFFSET_RANGE} block offset onto a 0–1 slider. */
    static double toOffsetSlider(double blocks) {
        // Example: 0.25 maps to (0.25+0.5)/1.0 = 0.75; 0.8 is clamped to 0.5 and maps to 1.0.
        blocks = Math.max(-OFFSET_RANGE, Math.min(OFFSET_RANGE, blocks));
        return (blocks + OFFSET_RANGE) / (2 * OFFSET_RANGE);
    }

    /** Snap a 0–1 slider position to the {@link #OFFSET_STEP} block grid. */
    static double fromOffsetSlider(double slider) {
        double blocks = slider * (2 * OFFSET_RANGE) - OFFSET_RANGE;
        // Example: slider 0.63 gives 0.13 blocks, 0.13/0.05 = 2.6 rounds to 3, so about 0.15
        // blocks.
        return Math.round(blocks / OFFSET_STEP) * OFFSET_STEP;
    }

    static String trimZero(double value) {
        // Always two decimals with a dot regardless of locale, so 0.1 gives "0.10" and 1 gives
        // "1.00".
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
