// Stand-in for the game's Packet.
package net.minecraft.network.protocol;

/** A packet; in the one-process game, sending one to a client just applies it there. */
public interface Packet<T> {
    /** What the client does on receiving it (nothing by default). */
    default void applyOnClient() {}
}
