// Stand-in for NeoForge's NeoForge class, for building and running the mod outside the game.
package net.neoforged.neoforge.common;

import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    /** The game event bus (commands, ticks, players), as opposed to each mod's own bus. */
    public static final IEventBus EVENT_BUS = new EventBus();

    private NeoForge() {
    }
}
