// Stand-in for the game's IEventBus.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/**
 * No unregister, unlike Forge.
 */
public interface IEventBus {
    /** A Class registers its static @SubscribeEvent methods, any other object its instance ones. */
    void register(Object target);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer);

    /** Returns true if the event was cancelled. */
    boolean post(Event event);
}
