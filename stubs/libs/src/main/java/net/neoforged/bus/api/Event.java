// Stand-in for NeoForge's event bus Event, for building and running the mod outside the game.
package net.neoforged.bus.api;

/** Something that happened, posted to the listeners of its type on an event bus. */
public abstract class Event {
}
