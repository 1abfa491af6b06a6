// Stand-in for the game's BodyRotationControl.
package net.minecraft.world.entity.ai.control;

public class BodyRotationControl {
}
