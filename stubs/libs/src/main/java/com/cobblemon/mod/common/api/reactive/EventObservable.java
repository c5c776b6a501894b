// Stand-in for Cobblemon's EventObservable, for building and running the mod outside the game.
package com.cobblemon.mod.common.api.reactive;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** An event others subscribe to; each emitted event goes to every subscriber, in the order they subscribed. */
public class EventObservable<T> {
    private final List<Consumer<T>> subscribers = new CopyOnWriteArrayList<>();

    /**
     * Takes no priority, unlike Cobblemon's subscribe, which orders handlers by one.
     */
    public void subscribe(Consumer<T> handler) {
        subscribers.add(handler);
    }

    public void emit(T event) {
        subscribers.forEach(handler -> handler.accept(event));
    }
}
