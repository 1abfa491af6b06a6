package com.quadavik.legendarynpc.config;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;
import java.util.Map;

/** One entry of tutorials.json. An entry is unlocked by its own {@code __tutorial:<key>} flag,
 *  or once {@link #unlockedBy} ({@code "scope:flag"}, empty = always) is >0. */
public class TutorialDefinition {

    public String title = "";
    /** Folder under legendarynpc/tutorials/ with entry files. Default (empty/null) = the key. */
    public String folder = "";
    /** Sort order in the menu; lower first. */
    public int priority = 0;
    /** Flag "scope:flag", >0 to show; empty = always. */
    @SerializedName("unlocked_by") public String unlockedBy = "";

    public static class TutorialFile {
        /**
         * TutorialManager re-sorts these entries, so their order in the file has no effect on the
         * menu.
         */
        public Map<String, TutorialDefinition> tutorials = new LinkedHashMap<>();
    }
}
