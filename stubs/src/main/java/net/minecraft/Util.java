// Stand-in for the game's Util.
package net.minecraft;

import java.io.File;

public class Util {
    /**
     * Fixed to Linux, while the game detects the operating system it is running on.
     */
    private static final OS PLATFORM = OS.LINUX;

    /** Milliseconds from a monotonic clock. */
    public static long m_137550_() { return System.nanoTime() / 1_000_000L; }

    public static OS m_137581_() { return PLATFORM; }

    public enum OS {
        LINUX;

        /** There is no file browser here: prints "open <path>". */
        public void m_137644_(File file) { System.out.println("open " + file.getAbsolutePath()); }
    }
}
