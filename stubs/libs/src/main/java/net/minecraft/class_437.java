// Stand-in for Minecraft's Screen (intermediary class_437), for building and running the mod outside the game.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A screen of widgets; here the widgets are buttons, and nothing is drawn. */
public abstract class class_437 {
    private final class_2561 title;
    private final List<class_4185> children = new ArrayList<>();
    /** client */
    protected class_310 field_22787;
    /** width */
    public int field_22789;
    /** height */
    public int field_22790;

    protected class_437(class_2561 title) {
        this.title = title;
    }

    /** init(client, width, height): called when the screen is opened; drops the old widgets and lays out anew. */
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22789 = width;
        this.field_22790 = height;
        children.clear();
        method_25426();
    }

    /** getTitle */
    public class_2561 method_25440() {
        return title;
    }

    /** init: lays out the widgets. */
    protected void method_25426() {
    }

    /** addDrawableChild */
    protected <T extends class_4185> T method_37063(T widget) {
        children.add(widget);
        return widget;
    }

    /** close: leaves the screen. */
    public void method_25419() {
        field_22787.method_1507(null);
    }

    /** children: the widgets, in the order they were added. */
    public List<class_4185> method_25396() {
        return Collections.unmodifiableList(children);
    }
}
