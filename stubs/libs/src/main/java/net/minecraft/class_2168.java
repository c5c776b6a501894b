// Stand-in for Minecraft's ServerCommandSource / CommandSourceStack (intermediary class_2168), for building and running the mod outside the game.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * Who runs a command: a player, or none for the server console, at a permission level (2 = operator).
 * The feedback and error lines sent to it are printed and kept, in order, for whoever reads them.
 */
public class class_2168 {
    @Nullable
    private final class_3222 player;
    private final int permissionLevel;
    private final List<String> feedback = new CopyOnWriteArrayList<>();
    private final List<String> errors = new CopyOnWriteArrayList<>();

    public class_2168(@Nullable class_3222 player, int permissionLevel) {
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    /** hasPermissionLevel */
    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }

    /** getPlayer: null for the console. */
    @Nullable
    public class_3222 method_44023() {
        return player;
    }

    /** sendFeedback */
    public void method_9226(Supplier<class_2561> message, boolean broadcastToOps) {
        // broadcastToOps is ignored here; Minecraft also sends the line to other operators when it
        // is true.
        String line = message.get().getString();
        feedback.add(line);
        System.out.println(line);
    }

    /** sendError */
    public void method_9213(class_2561 message) {
        String line = message.getString();
        errors.add(line);
        System.err.println(line);
    }

    /** The feedback lines sent to this source so far. */
    public List<String> feedback() {
        return List.copyOf(feedback);
    }

    /** The error lines sent to this source so far. */
    public List<String> errors() {
        return List.copyOf(errors);
    }
}
