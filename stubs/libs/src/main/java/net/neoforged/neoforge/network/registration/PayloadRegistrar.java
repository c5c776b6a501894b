// Stand-in for NeoForge's PayloadRegistrar, for building and running the mod outside the game.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Registers play-phase payloads with their codec and handler, for one direction each. The payload
 * types and codecs stand here under the intermediary names the mod's common code gives them.
 */
public class PayloadRegistrar {
    /** Stand-in only: the payloads registered to travel to the server, and to the client. */
    public static final Registered TO_SERVER = new Registered("serverbound");
    public static final Registered TO_CLIENT = new Registered("clientbound");

    /** The version the two sides would compare is not checked here. */
    public PayloadRegistrar(String version) {
    }

    public <T extends class_8710> PayloadRegistrar playToServer(
            class_8710.class_9154<T> type, class_9139<? super class_9129, T> codec, IPayloadHandler<T> handler) {
        TO_SERVER.register(type, codec, handler);
        return this;
    }

    public <T extends class_8710> PayloadRegistrar playToClient(
            class_8710.class_9154<T> type, class_9139<? super class_9129, T> codec, IPayloadHandler<T> handler) {
        TO_CLIENT.register(type, codec, handler);
        return this;
    }

    /** Stand-in only: the payload types of one direction, with their codecs and handlers. */
    public static final class Registered {
        private final String direction;
        private final Map<class_8710.class_9154<?>, Payload<?>> payloads = new ConcurrentHashMap<>();

        private Registered(String direction) {
            this.direction = direction;
        }

        private <T extends class_8710> void register(
                class_8710.class_9154<T> type, class_9139<? super class_9129, T> codec, IPayloadHandler<T> handler) {
            if (payloads.putIfAbsent(type, new Payload<>(codec, handler)) != null) {
                throw new IllegalArgumentException("Payload " + type + " is already registered " + direction);
            }
        }

        /**
         * Carries the payload as the connection does: encodes it with its registered codec, decodes
         * it as the other side would and hands it to the handler. Refuses an unregistered type.
         */
        @SuppressWarnings("unchecked")
        public void deliver(CustomPacketPayload payload, IPayloadContext context) {
            class_8710 sent = (class_8710) payload;
            Payload<class_8710> registered = (Payload<class_8710>) payloads.get(sent.method_56479());
            if (registered == null) {
                throw new IllegalArgumentException("Payload " + sent.method_56479() + " is not registered " + direction);
            }
            class_9129 buf = new class_9129();
            registered.codec().encode(buf, sent);
            // The handler runs at once on the caller's thread and gets what the codec decodes;
            // NeoForge by default runs it on the main thread.
            registered.handler().handle(registered.codec().decode(buf), context);
        }
    }

    private record Payload<T extends class_8710>(class_9139<? super class_9129, T> codec, IPayloadHandler<T> handler) {
    }
}
