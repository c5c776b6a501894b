// Stand-in for Minecraft's RegistryByteBuf / RegistryFriendlyByteBuf (intermediary class_9129), for building and running the mod outside the game.
package net.minecraft;

import java.util.Arrays;

/** A growable byte buffer read from the front, with netty's method names. */
public class class_9129 {
    private byte[] bytes = new byte[32];
    private int writerIndex;
    private int readerIndex;

    public class_9129 writeByte(int value) {
        if (writerIndex == bytes.length) {
            bytes = Arrays.copyOf(bytes, bytes.length * 2);
        }
        bytes[writerIndex++] = (byte) value;
        return this;
    }

    public class_9129 writeBytes(byte[] source) {
        for (byte b : source) {
            writeByte(b);
        }
        return this;
    }

    public byte readByte() {
        if (readerIndex >= writerIndex) {
            throw new IndexOutOfBoundsException("No byte left to read at " + readerIndex);
        }
        return bytes[readerIndex++];
    }

    public class_9129 readBytes(byte[] target) {
        for (int i = 0; i < target.length; i++) {
            target[i] = readByte();
        }
        return this;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }
}
