// Stand-in for Minecraft's PacketCodecs / ByteBufCodecs (intermediary class_9135), for building and running the mod outside the game.
package net.minecraft;

import java.nio.charset.StandardCharsets;

public final class class_9135 {
    /** STRING: the UTF-8 byte count as a VarInt, then the bytes. */
    public static final class_9139<class_9129, String> field_48554 = new class_9139<>() {
        @Override
        public String decode(class_9129 buf) {
            byte[] bytes = new byte[readVarInt(buf)];
            buf.readBytes(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }

        @Override
        public void encode(class_9129 buf, String value) {
            // No length check here; the game's STRING codec rejects strings over 32767 characters.
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        }
    };

    private class_9135() {
    }

    /** Seven bits a byte, lowest first; the high bit says another byte follows. */
    private static void writeVarInt(class_9129 buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    private static int readVarInt(class_9129 buf) {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt too big");
    }
}
