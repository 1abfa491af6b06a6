/*
 * Test driver that runs the game's Main on a given game directory with a scripted console and
 * captures everything printed. play turns its steps into the lines that readLine hands out,
 * running Runnable steps in between, and returns the output once Main.run returns. config and json
 * write and read files under config/legendarynpc. screens, count and has search that output.
 */
package com.quadavik.legendarynpc;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.main.Main;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Starts the game on a game dir, as a person would, feeds it lines and returns what it printed. */
public final class Game {
    private Game() {}

    public static String play(Path gameDir, String... lines) {
        // The cast makes this call pick the Object... overload; without it, the String... overload
        // would match first and call itself forever.
        return play(gameDir, (Object[]) lines);
    }

    /** Plays the lines as an operator: `op` first, `quit` last. */
    public static String playAsOperator(Path gameDir, String... lines) {
        // Example: lines "a", "b" become "op", "a", "b", "quit".
        String[] all = new String[lines.length + 2];
        all[0] = "op";
        System.arraycopy(lines, 0, all, 1, lines.length);
        all[all.length - 1] = "quit";
        return play(gameDir, all);
    }

    /**
     * Like play, with steps that are lines or Runnables; a Runnable runs when the game reaches it (to edit
     * a config file while the game runs, as a person would between two commands).
     */
    public static String play(Path gameDir, Object... steps) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush on, writing UTF-8 into the byte buffer that is decoded at the end.
        PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
        Iterator<Object> it = List.of(steps).iterator();
        // The null reader underneath is never read; readLine feeds the steps instead. Runnables
        // run in order before the next line is returned, and null after the last step ends the
        // input.
        BufferedReader in = new BufferedReader(Reader.nullReader()) {
            @Override
            public String readLine() {
                while (it.hasNext()) {
                    Object step = it.next();
                    // A step that is neither a Runnable nor a String fails here with a
                    // ClassCastException.
                    if (step instanceof Runnable r) r.run();
                    else return (String) step;
                }
                return null;
            }
        };
        Main.run(new String[]{"--gameDir", gameDir.toString()}, in, out);
        // The buffer is read only after Main.run returns, so the output covers every step.
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** Writes a file under the game dir's config/legendarynpc folder. */
    public static void config(Path gameDir, String path, String text) {
        try {
            // path is relative to config/legendarynpc, for example "npcs/patrick/npc.json";
            // missing folders are created and an existing file is overwritten.
            Path file = gameDir.resolve("config/legendarynpc").resolve(path);
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A JSON file under the game dir's config/legendarynpc folder. */
    public static JsonObject json(Path gameDir, String path) {
        try {
            // Throws if the file's top level is not a JSON object.
            return JsonParser.parseString(Files.readString(gameDir.resolve("config/legendarynpc").resolve(path))).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** What each `screen` line showed: the "screen X" line with its widget and text lines. */
    public static List<String> screens(String out) {
        // A group starts at a "screen " line, takes the "text " and "widget " lines after it, and
        // ends at any other line, the next screen line or the end. Example: "screen A", "widget
        // W", "[cmd] x" give one entry "screen A\nwidget W".
        List<String> shown = new ArrayList<>();
        StringBuilder cur = null;
        for (String line : out.split("\n")) {
            if (line.startsWith("screen ")) {
                if (cur != null) shown.add(cur.toString());
                cur = new StringBuilder(line);
            } else if (cur != null && (line.startsWith("text ") || line.startsWith("widget "))) {
                cur.append('\n').append(line);
            } else if (cur != null) {
                shown.add(cur.toString());
                cur = null;
            }
        }
        if (cur != null) shown.add(cur.toString());
        return shown;
    }

    /** How often the output holds what. */
    public static int count(String out, String what) {
        // The quote makes what literal text, and limit -1 keeps trailing empty pieces so a match
        // at the end counts: "abab" with "ab" gives 2. Overlapping matches count once, so "aaa"
        // with "aa" gives 1.
        return out.split(java.util.regex.Pattern.quote(what), -1).length - 1;
    }

    /** Asserts that the output holds each part. */
    public static void has(String out, String... parts) {
        // The failure message is the missing part followed by the whole output.
        for (String part : parts) assertTrue(out.contains(part), part + "\n---\n" + out);
    }
}
