// Stand-in for Minecraft's MinecraftClient / Minecraft (intermediary class_310), for building and running the mod outside the game.
package net.minecraft;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.Nullable;

/** The one game client: holds the open screen; its tasks run at once. */
public class class_310 implements Executor {
    /** The scaled size of the default 854x480 window at GUI scale 2. */
    private static final int SCALED_WIDTH = 427;
    private static final int SCALED_HEIGHT = 240;
    private static final class_310 INSTANCE = new class_310();

    /** currentScreen */
    @Nullable
    public class_437 field_1755;

    /** getInstance */
    public static class_310 method_1551() {
        return INSTANCE;
    }

    /** setScreen: opens the screen (null closes it) and lays it out. */
    public void method_1507(@Nullable class_437 screen) {
        this.field_1755 = screen;
        if (screen != null) {
            // Always 427x240 here; the game uses the window's scaled size.
            screen.method_25423(this, SCALED_WIDTH, SCALED_HEIGHT);
        }
    }

    @Override
    public void execute(Runnable task) {
        task.run();
    }
}
