// Stand-in for Fabric API's ServerPlayNetworking, for building and running the mod outside the game.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

/** The server side of play-phase payloads: receivers of client payloads and sending to a player. */
public final class ServerPlayNetworking {
    /** The in-process server whose thread the receivers hand their work to. */
    private static final MinecraftServer SERVER = new MinecraftServer();
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    /** Refuses a type not registered client-to-server; false when the type already has a receiver. */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        PayloadTypeRegistry registry = PayloadTypeRegistry.playC2S();
        if (!registry.isRegistered(type)) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \""
                    + type + "\" for " + registry.direction());
        }
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** Sends the payload to that player's client; refuses a type not registered server-to-client. */
    public static void send(class_3222 player, class_8710 payload) {
        ClientPlayNetworking.receive(player, PayloadTypeRegistry.playS2C().transmit(payload));
    }

    /** Stand-in only: the server receives a payload from that player's client; unknown types are dropped. */
    @SuppressWarnings("unchecked")
    public static void receive(class_3222 player, class_8710 payload) {
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479());
        if (handler != null) {
            handler.receive(payload, new ReceiverContext(SERVER, player));
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        /** Runs on the network thread; game work goes through {@code context.server()}. */
        void receive(T payload, Context context);
    }

    /**
     * Fabric's context also gives a response sender; this one does not.
     */
    public interface Context {
        MinecraftServer server();

        /** The player whose client sent the payload. */
        class_3222 player();
    }

    private record ReceiverContext(MinecraftServer server, class_3222 player) implements Context {
    }
}
