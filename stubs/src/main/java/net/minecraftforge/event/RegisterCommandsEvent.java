// Stand-in for the game's RegisterCommandsEvent.
package net.minecraftforge.event;

public class RegisterCommandsEvent {
}
