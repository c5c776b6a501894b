// Stand-in for FML's ModContainer, for building and running the mod outside the game.
package net.neoforged.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** One loaded mod, holding the extension points (e.g. its config screen) it registered. */
public class ModContainer {
    private final Map<Class<?>, Object> extensionPoints = new ConcurrentHashMap<>();

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensionPoints.put(point, extension);
    }

    /** The extension registered for that point, as the mod list asks for the config screen. */
    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensionPoints.get(point)));
    }
}
