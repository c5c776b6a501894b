// Stand-in for FML's ParallelDispatchEvent, for building and running the mod outside the game.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

/** A setup event FML posts to each mod's bus in parallel; work that needs the main thread is queued. */
public abstract class ParallelDispatchEvent extends Event {
    /** Runs the work on the main thread after the parallel dispatch; here at once. */
    public void enqueueWork(Runnable work) {
        work.run();
    }
}
