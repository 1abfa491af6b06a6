/*
 * Sets temporary flags on a bare server, level and player and advances game time tick by tick to
 * check when each flag expires. Expiry is counted in whole seconds from the second the flag was
 * set, with at least one second. An expired flag is removed together with its hidden deadline
 * entry. Setting a flag again with no expiry drops its deadline.
 */
package com.quadavik.legendarynpc.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Temporary flags: set with an expiry, they read as set before the deadline and as unset from it on. */
class NpcProgressTest {

    private final MinecraftServer server = new MinecraftServer();
    private final ServerLevel level = server.m_129783_();
    private final ServerPlayer player = new ServerPlayer(server, level, "Dev");

    /**
     * Ticks the level until its game time reaches the target; the loop only moves forward, so a
     * smaller target does nothing.
     */
    private void tickTo(long gameTime) {
        while (level.m_46467_() < gameTime) level.tick();
    }

    @Test
    void expiringFlagClearsAtItsDeadline() {
        tickTo(20); // second 1
        NpcProgress.setFlagFor(player, "smith", "rested", 3, 100); // 5 s: deadline second 6
        NpcProgress.setFlagFor(player, "smith", "blink", 1, 5); // under a second still lasts 1 s
        NpcProgress.setFlagFor(player, "smith", "kept", 2, 40);
        NpcProgress.setFlagFor(player, "smith", "kept", 2, 0); // re-set as permanent: deadline dropped

        tickTo(39);
        // "blink" was set at tick 20 with a deadline of second 2, which is tick 40, so tick 39
        // still reads it.
        assertEquals(1, NpcProgress.getFlag(player, "smith", "blink"));
        tickTo(40);
        assertEquals(0, NpcProgress.getFlag(player, "smith", "blink"));

        tickTo(119);
        // "rested" expires at second 6 (1 + 5), which is tick 120, so tick 119 still reads 3.
        assertEquals(3, NpcProgress.getFlag(player, "smith", "rested"));
        tickTo(120);
        assertEquals(0, NpcProgress.getFlag(player, "smith", "rested"));
        // Expiry removes the flag and its hidden deadline.
        assertFalse(NpcProgress.allFlags(player, "smith").containsKey(NpcProgress.EXPIRY_PREFIX + "rested"));
        assertFalse(NpcProgress.allFlags(player, "smith").containsKey("rested"));

        tickTo(10_000);
        // Without the re-set, "kept" would have expired by tick 60; at tick 10,000 it still holds
        // 2.
        assertEquals(2, NpcProgress.getFlag(player, "smith", "kept"));
    }
}
