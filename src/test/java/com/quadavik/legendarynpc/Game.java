package com.quadavik.legendarynpc;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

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
