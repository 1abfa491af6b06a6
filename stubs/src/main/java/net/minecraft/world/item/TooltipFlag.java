// Stand-in for the game's TooltipFlag.
package net.minecraft.world.item;

public interface TooltipFlag {
    boolean m_7050_();
}
