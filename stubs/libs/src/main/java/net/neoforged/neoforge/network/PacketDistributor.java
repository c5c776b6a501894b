// Stand-in for NeoForge's PacketDistributor, for building and running the mod outside the game.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

/**
 * Sends payloads between the in-process server and client, through the handlers registered with
 * {@link PayloadRegistrar}. The client is in game as one player, set by the stand-in game or a test.
 */
public final class PacketDistributor {
    @Nullable
    private static volatile Player clientPlayer;

    private PacketDistributor() {
    }

    /** Sends the payload to the server, which sees it as sent by the client's player. */
    public static void sendToServer(CustomPacketPayload payload) {
        Player player = clientPlayer;
        if (player == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        PayloadRegistrar.TO_SERVER.deliver(payload, new Context(player));
    }

    /** Sends the payload to that player's client; only the client in game as that player is here. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        if (player == clientPlayer) {
            PayloadRegistrar.TO_CLIENT.deliver(payload, new Context(player));
        }
    }

    /** Stand-in only: puts this client in game as that player (null leaves the game). */
    public static void connect(@Nullable Player player) {
        clientPlayer = player;
    }

    /** The main threads of both sides run the tasks handed to them at once. */
    private record Context(Player player) implements IPayloadContext {
        @Override
        public void enqueueWork(Runnable task) {
            task.run();
        }
    }
}
