package com.quadavik.legendarynpc;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.main.Main;

/** Starts the game on a game dir, as a person would, feeds it lines and returns what it printed. */
public final class Game {
    private Game() {}

    public static String play(Path gameDir, String... lines) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
        BufferedReader in = new BufferedReader(new StringReader(String.join("\n", lines) + "\n"));
        Main.run(new String[]{"--gameDir", gameDir.toString()}, in, out);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /**
     * Like play, with steps that are lines or Runnables; a Runnable runs when the game reaches it (to edit
     * a config file while the game runs, as a person would between two commands).
     */
    public static String play(Path gameDir, Object... steps) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
        Iterator<Object> it = List.of(steps).iterator();
        BufferedReader in = new BufferedReader(Reader.nullReader()) {
            @Override
            public String readLine() {
                while (it.hasNext()) {
                    Object step = it.next();
                    if (step instanceof Runnable r) r.run();
                    else return (String) step;
                }
                return null;
            }
        };
        Main.run(new String[]{"--gameDir", gameDir.toString()}, in, out);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** Writes a file under the game dir's config/legendarynpc folder. */
    public static void config(Path gameDir, String path, String text) {
        try {
            Path file = gameDir.resolve("config/legendarynpc").resolve(path);
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
