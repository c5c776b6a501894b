// Stand-in for Fabric API's ClientPlayNetworking, for building and running the mod outside the game.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

import org.jetbrains.annotations.Nullable;

/**
 * The client side of play-phase payloads: receivers of server payloads and sending to the server.
 * The client is in game as one server player, set by the stand-in game or a test.
 */
public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    @Nullable
    private static volatile class_3222 connectedPlayer;

    private ClientPlayNetworking() {
    }

    /** Refuses a type not registered server-to-client; false when the type already has a receiver. */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        PayloadTypeRegistry registry = PayloadTypeRegistry.playS2C();
        if (!registry.isRegistered(type)) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \""
                    + type + "\" for " + registry.direction());
        }
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** Sends the payload to the server; refuses a type not registered client-to-server. */
    public static void send(class_8710 payload) {
        class_3222 player = connectedPlayer;
        if (player == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        ServerPlayNetworking.receive(player, PayloadTypeRegistry.playC2S().transmit(payload));
    }

    /** Stand-in only: puts this client in game as that server player (null leaves the game). */
    public static void connect(@Nullable class_3222 player) {
        connectedPlayer = player;
    }

    /**
     * Stand-in only: a payload the server sent to that player; only the connected player's client
     * is here, and unknown types are dropped.
     */
    @SuppressWarnings("unchecked")
    public static void receive(class_3222 player, class_8710 payload) {
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479());
        if (player == connectedPlayer && handler != null) {
            handler.receive(payload, class_310::method_1551);
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        /** Runs on the network thread; game work goes through {@code context.client()}. */
        void receive(T payload, Context context);
    }

    /**
     * Only the client here; Fabric's context also gives the player and a response sender.
     */
    public interface Context {
        class_310 client();
    }
}
