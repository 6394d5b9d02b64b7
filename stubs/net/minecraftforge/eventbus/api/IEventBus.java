// Stand-in for Forge's IEventBus: only the members that the mod and the example server call.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {

    /** Adds a listener for the event type that it takes. */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Adds every @SubscribeEvent method of target that takes one event. */
    void register(Object target);

    /** Calls each listener whose event type the event is an instance of. */
    void post(Event event);
}
