// Stand-in for Minecraft's ServerPlayer (Mojang name), for building and running the mod outside the game.
package net.minecraft.server.level;

import net.minecraft.class_3222;
import net.minecraft.world.entity.player.Player;

/**
 * A player on the server, under the Mojang name the NeoForge code uses: the intermediary
 * {@code class_3222} it extends is the same class in the game.
 */
public class ServerPlayer extends class_3222 implements Player {
    public ServerPlayer(String name, int permissionLevel) {
        super(name, permissionLevel);
    }
}
