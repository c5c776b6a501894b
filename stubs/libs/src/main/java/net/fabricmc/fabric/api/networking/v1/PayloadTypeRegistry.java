// Stand-in for Fabric API's PayloadTypeRegistry, for building and running the mod outside the game.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** The payload types, with their codecs, that may travel in one direction of the play phase. */
public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry PLAY_C2S = new PayloadTypeRegistry("SERVERBOUND PLAY");
    private static final PayloadTypeRegistry PLAY_S2C = new PayloadTypeRegistry("CLIENTBOUND PLAY");

    private final String direction;
    private final Map<class_8710.class_9154<?>, class_9139<? super class_9129, ?>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String direction) {
        this.direction = direction;
    }

    public static PayloadTypeRegistry playC2S() {
        return PLAY_C2S;
    }

    public static PayloadTypeRegistry playS2C() {
        return PLAY_S2C;
    }

    /**
     * This returns nothing, unlike Fabric, whose register returns the registered type with its
     * codec.
     */
    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super class_9129, T> codec) {
        if (codecs.putIfAbsent(id, codec) != null) {
            throw new IllegalArgumentException("Packet type " + id + " is already registered!");
        }
    }

    /** Stand-in only: whether the type is registered in this direction. */
    public boolean isRegistered(class_8710.class_9154<?> id) {
        return codecs.containsKey(id);
    }

    /** Stand-in only: which direction this is, as Fabric names it in its errors. */
    public String direction() {
        return direction;
    }

    /**
     * Stand-in only: carries a payload in this direction, as the connection does: encodes it with
     * its registered codec and decodes it as the other side would. Refuses an unregistered type.
     */
    @SuppressWarnings("unchecked")
    public class_8710 transmit(class_8710 payload) {
        class_9139<class_9129, class_8710> codec = (class_9139<class_9129, class_8710>) codecs.get(payload.method_56479());
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + payload.method_56479() + " is not registered for " + direction);
        }
        class_9129 buf = new class_9129();
        codec.encode(buf, payload);
        return codec.decode(buf);
    }
}
