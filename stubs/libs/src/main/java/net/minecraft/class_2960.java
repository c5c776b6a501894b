// Stand-in for Minecraft's Identifier / ResourceLocation (intermediary class_2960), for building and running the mod outside the game.
package net.minecraft;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public final class class_2960 {
    private final String namespace;
    private final String path;

    private class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** fromNamespaceAndPath: throws on characters an id may not hold. */
    public static class_2960 method_60655(String namespace, String path) {
        if (!validNamespace(namespace) || !validPath(path)) {
            throw new IllegalArgumentException("Invalid id: " + namespace + ":" + path);
        }
        return new class_2960(namespace, path);
    }

    /** tryParse: null when the text is not a valid id; no ':' means the minecraft namespace. */
    @Nullable
    public static class_2960 method_12829(String text) {
        int colon = text.indexOf(':');
        String namespace = colon >= 0 ? text.substring(0, colon) : "minecraft";
        String path = colon >= 0 ? text.substring(colon + 1) : text;
        if (namespace.isEmpty()) {
            namespace = "minecraft";
        }
        return validNamespace(namespace) && validPath(path) ? new class_2960(namespace, path) : null;
    }

    /** getPath */
    public String method_12832() {
        return path;
    }

    private static boolean validNamespace(String text) {
        return text.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'));
    }

    private static boolean validPath(String text) {
        return text.chars().allMatch(c -> c == '/' || c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2960 id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
