// Stand-in for NeoForge's RegisterCommandsEvent, for building and running the mod outside the game.
package net.neoforged.neoforge.event;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.class_2168;
import net.neoforged.bus.api.Event;

/**
 * Posted on the game bus with the server's dispatcher when the commands are (re)registered. The
 * command source stands here under its intermediary name, the one the command stand-ins have.
 */
public class RegisterCommandsEvent extends Event {
    private final CommandDispatcher<class_2168> dispatcher;

    public RegisterCommandsEvent(CommandDispatcher<class_2168> dispatcher) {
        this.dispatcher = dispatcher;
    }

    public CommandDispatcher<class_2168> getDispatcher() {
        return dispatcher;
    }
}
