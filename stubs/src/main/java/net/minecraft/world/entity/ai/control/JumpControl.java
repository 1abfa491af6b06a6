// Stand-in for the game's JumpControl.
package net.minecraft.world.entity.ai.control;

public class JumpControl {
}
