// Stand-in for Minecraft's ButtonWidget / Button (intermediary class_4185), for building and running the mod outside the game.
package net.minecraft;

/** A button with a text message that runs its action when pressed. */
public class class_4185 {
    private class_2561 message;
    private final class_4241 onPress;

    protected class_4185(class_2561 message, class_4241 onPress) {
        this.message = message;
        this.onPress = onPress;
    }

    /** builder */
    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    /** onPress: what a click does. */
    public void method_25306() {
        onPress.onPress(this);
    }

    /** getMessage */
    public class_2561 method_25369() {
        return message;
    }

    /** setMessage */
    public void method_25355(class_2561 message) {
        this.message = message;
    }

    /** ButtonWidget.PressAction */
    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    /** ButtonWidget.Builder */
    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** dimensions: nothing is drawn here, so the place is not kept. */
        public class_7840 method_46434(int x, int y, int width, int height) {
            return this;
        }

        /** build */
        public class_4185 method_46431() {
            return new class_4185(message, onPress);
        }
    }
}
