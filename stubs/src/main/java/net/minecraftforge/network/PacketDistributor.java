// Stand-in for the game's PacketDistributor.
package net.minecraftforge.network;

public class PacketDistributor {
}
