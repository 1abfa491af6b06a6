// Stand-in for the game's FMLPaths.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR, CONFIGDIR;

    private static Path gameDir = Paths.get(".").toAbsolutePath().normalize();

    public Path get() {
        return this == GAMEDIR ? gameDir : gameDir.resolve("config");
    }

    /** Set by the game from --gameDir. */
    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath().normalize();
    }
}
