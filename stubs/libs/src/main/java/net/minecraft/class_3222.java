// Stand-in for Minecraft's ServerPlayerEntity / ServerPlayer (intermediary class_3222), for building and running the mod outside the game.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A player on the server, with the permission level given by whoever makes it (2 = operator). */
public class class_3222 {
    private final String name;
    private final int permissionLevel;
    private final List<class_2561> receivedMessages = new ArrayList<>();

    public class_3222(String name, int permissionLevel) {
        this.name = name;
        this.permissionLevel = permissionLevel;
    }

    /** hasPermissionLevel */
    public boolean method_5687(int level) {
        return permissionLevel >= level;
    }

    /** sendMessage: a chat line to this player, printed and kept for whoever reads the chat. */
    public void method_43496(class_2561 message) {
        receivedMessages.add(message);
        System.out.println("[chat to " + name + "] " + message.getString());
    }

    /** Stand-in only: the chat lines this player received, oldest first. */
    public List<class_2561> getReceivedMessages() {
        return Collections.unmodifiableList(receivedMessages);
    }
}
