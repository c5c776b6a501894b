// Stand-in for Minecraft's CustomPayload / CustomPacketPayload (intermediary class_8710), for building and running the mod outside the game.
package net.minecraft;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A mod's own network payload; the Mojang-named CustomPacketPayload is the same interface in the game. */
public interface class_8710 extends CustomPacketPayload {
    /** getId: the payload's type. */
    class_9154<? extends class_8710> method_56479();

    /** CustomPayload.Id: the type of a payload, named by an id; equal when the ids are. */
    final class class_9154<T extends class_8710> {
        private final class_2960 id;

        public class_9154(class_2960 id) {
            this.id = id;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof class_9154<?> type && type.id.equals(id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return id.toString();
        }
    }
}
