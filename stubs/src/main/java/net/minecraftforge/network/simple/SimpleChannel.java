// Stand-in for the game's SimpleChannel.
package net.minecraftforge.network.simple;

public class SimpleChannel {
}
