// Stand-in for NeoForge's event bus IEventBus, for building and running the mod outside the game.
package net.neoforged.bus.api;

import java.io.Serializable;
import java.util.function.Consumer;

/** Hands each posted event to the listeners of its type. */
public interface IEventBus {
    /** Adds a listener for the event type its lambda or method reference takes. */
    <T extends Event> void addListener(Listener<T> listener);

    /** Calls every listener whose event type the event is, in the order they were added. */
    <T extends Event> T post(T event);

    /**
     * Stand-in only: NeoForge reads a listener's event type from its lambda's class; here the
     * listener is serializable, so that the type can be read from its serialized form.
     */
    @FunctionalInterface
    interface Listener<T extends Event> extends Consumer<T>, Serializable {
    }
}
