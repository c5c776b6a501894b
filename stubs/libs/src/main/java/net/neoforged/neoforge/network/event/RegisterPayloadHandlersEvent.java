// Stand-in for NeoForge's RegisterPayloadHandlersEvent, for building and running the mod outside the game.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Posted to each mod's bus: the one time a mod may register its payloads and their handlers. */
public class RegisterPayloadHandlersEvent extends Event {
    /** A registrar for payloads of that network version. */
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version);
    }
}
