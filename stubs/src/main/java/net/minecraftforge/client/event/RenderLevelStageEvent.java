// Stand-in for the game's RenderLevelStageEvent.
package net.minecraftforge.client.event;

public class RenderLevelStageEvent {
}
