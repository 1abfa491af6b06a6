// Stand-in for the game's SharedConstants.
package net.minecraft;

public class SharedConstants {
}
