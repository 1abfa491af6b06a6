/*
 * Holds the fields Gson fills from a quest item's JSON, with field defaults standing in for keys
 * the file leaves out. nameColorRgb and isRare both parse nameColor afresh on each call. A
 * readable colour therefore decides both the shown colour and the rarity, and an unreadable one
 * falls back on both.
 */
package com.quadavik.legendarynpc.config;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** One quest item, read from {@code quest_items/<id>/item.json}; the folder name is its id. */
public class QuestItemDefinition {

    /** Display name with & colour codes; empty = the id. */
    public String name = "";
    /** Journal text with & colour codes. */
    public String description = "";
    /** Name colour as hex {@code "#RRGGBB"} ("#" or "0x" optional); empty = the plain colour. */
    @SerializedName("name_color") public String nameColor = "";
    /** Icon file inside the item's folder. */
    public String texture = "icon.png";
    /** Most a player can hold; 0 or less = no cap. */
    @SerializedName("max_stack") public int maxStack = 0;
    /** Dialog actions run when the item is given / taken (raw Gson data, as a screen's "do"). */
    @SerializedName("on_gain") public Object onGain;
    @SerializedName("on_lose") public Object onLose;
    /** A command or a list of commands run as the player on every give. */
    public Object command;
    /** Ability ids ({@code namespace:path}) granted while the item is held. */
    public List<String> abilities = new ArrayList<>();

    /** The name colour as 0xRRGGBB, or the journal's plain 0xDDCEBF when unset or unreadable. */
    public int nameColorRgb() {
        Integer rgb = parseColor();
        return rgb == null ? 0xDDCEBF : rgb;
    }

    /** An item with its own name colour is rare: the journal frames it and sorts it first. */
    public boolean isRare() {
        return parseColor() != null;
    }

    /**
     * Accepts up to six hex digits after an optional "#" or "0x" prefix. "#FA0" gives 0x000FA0,
     * not 0xFFAA00, while "", "#" and seven digits give null.
     */
    private Integer parseColor() {
        if (nameColor == null) return null;
        String hex = nameColor.trim();
        if (hex.startsWith("#")) hex = hex.substring(1);
        else if (hex.startsWith("0x") || hex.startsWith("0X")) hex = hex.substring(2);
        // For input made only of hex digits, the six-digit cap keeps the value between 0 and
        // 0xFFFFFF.
        if (hex.isEmpty() || hex.length() > 6) return null;
        try {
            return Integer.parseInt(hex, 16);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
