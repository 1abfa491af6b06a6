// Stand-in for the game's EntityRenderersEvent.
package net.minecraftforge.client.event;

public class EntityRenderersEvent {
}
