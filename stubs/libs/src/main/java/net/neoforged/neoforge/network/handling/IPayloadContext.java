// Stand-in for NeoForge's IPayloadContext, for building and running the mod outside the game.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

/** Where a received payload came from, and the main thread of the side that received it. */
public interface IPayloadContext {
    /** Runs the task on the main thread of this side. */
    void enqueueWork(Runnable task);

    /** On the server the player who sent the payload; on the client the player receiving it. */
    Player player();
}
