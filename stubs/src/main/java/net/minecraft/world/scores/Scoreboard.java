// Stand-in for the game's Scoreboard.
package net.minecraft.world.scores;

public class Scoreboard {
}
