// Stand-in for the game's ForgeMod.
package net.minecraftforge.common;

public class ForgeMod {
}
