// Stand-in for Minecraft's MinecraftServer, for building and running the mod outside the game.
package net.minecraft.server;

import java.util.concurrent.Executor;

/** The server; the tasks handed to it run at once. */
public class MinecraftServer implements Executor {
    @Override
    public void execute(Runnable task) {
        task.run();
    }
}
