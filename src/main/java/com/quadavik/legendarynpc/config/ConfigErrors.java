package com.quadavik.legendarynpc.config;

import com.quadavik.legendarynpc.LegendaryNPC;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Human-readable record of config files that failed to load.
 *
 * <p>{@link #record} unwraps the exception to its root cause and reduces its message to
 * the cause and the GSON line location, e.g.
 * {@code "Expected BEGIN_OBJECT ... at line 5 column 3"}; the trailing JSON path is dropped.
 * {@link #reported()} caps the count shown to a player at {@link #MAX_REPORTED}.
 */
public final class ConfigErrors {

    private static final int MAX_REPORTED = 20;

    /**
     * Grows until clear(), so count() can exceed reported().
     */
    private static final List<String> ERRORS = new ArrayList<>();

    private ConfigErrors() {}

    /** Forgets all recorded errors. */
    public static void clear() {
        ERRORS.clear();
    }

    public static List<String> errors() {
        // A read-only view, not a copy; later record calls show through it.
        return Collections.unmodifiableList(ERRORS);
    }

    public static boolean isEmpty() {
        return ERRORS.isEmpty();
    }

    public static int count() {
        return ERRORS.size();
    }

    /** Number of errors shown to a player, at most {@link #MAX_REPORTED}. */
    public static int reported() {
        // With 25 errors, reported() is 20 and count() is 25.
        return Math.min(ERRORS.size(), MAX_REPORTED);
    }

    /**
     * Records a parse failure under {@code where} as a one-line cause for {@link #errors()}
     * and logs it.
     */
    public static void record(String where, Throwable error) {
        String detail = describe(error);
        ERRORS.add(where + ": " + detail);
        LegendaryNPC.LOG.error("Config error in {}: {}", where, detail);
    }

    /** {@link #record(String, Throwable)} with a reference to the failing file. */
    public static void record(Path file, Throwable error) {
        record(shortPath(file), error);
    }

    /** The file's name with its containing folder, e.g. {@code phantom_knight/trades.json}. */
    private static String shortPath(Path file) {
        if (file == null) return "unknown file";
        Path parent = file.getParent();
        // A path with no parent reduces to its file name.
        if (parent == null) return file.getFileName().toString();
        Path folder = parent.getFileName();
        return folder == null ? file.getFileName().toString() : folder + "/" + file.getFileName();
    }

    /** Returns the root cause message with the GSON line location, dropping the JSON path. */
    private static String describe(Throwable error) {
        Throwable root = error;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();

        String message = root.getMessage();
        // With no message, the class name stands in, e.g. "NullPointerException".
        if (message == null || message.isEmpty()) return root.getClass().getSimpleName();

        // Keep "<cause> at line <line> column <column>" but drop the path, e.g.
        //   Expected BEGIN_OBJECT ... at line 5 column 3 path $.trades[2]
        //   -> Expected BEGIN_OBJECT ... at line 5 column 3
        int marker = message.indexOf(" at line ");
        // For messages that start with "at line", so there is no leading space.
        if (marker < 0) marker = message.indexOf("at line ");
        if (marker >= 0) {
            String head = message.substring(0, marker).trim();
            String tail = message.substring(marker).trim();
            int path = tail.indexOf(" path ");
            if (path >= 0) tail = tail.substring(0, path).trim();
            // head is empty when the message starts with the location.
            return head.isEmpty() ? tail : head + " " + tail;
        }
        // Messages with no location are cut to 160 characters plus "...".
        return message.length() > 160 ? message.substring(0, 160) + "..." : message;
    }
}
