/*
 * Public entry points that forward provider registration and lookup to WildBattleAIRegistry. Forms
 * without a priority use 0, and forms without an id take one built from the provider's class name.
 */
package com.github.ralvivel.wildbattleapi.api;

import org.jetbrains.annotations.NotNull;

public final class WildBattleAPI {

    private WildBattleAPI() {}

    public static void registerProvider(@NotNull WildAIProvider provider) {
        WildBattleAIRegistry.register(provider);
    }

    public static void registerProvider(@NotNull String id, @NotNull WildAIProvider provider) {
        WildBattleAIRegistry.register(id, provider);
    }

    public static void registerProvider(int priority, @NotNull WildAIProvider provider) {
        WildBattleAIRegistry.register(priority, provider);
    }

    public static void registerProvider(@NotNull String id, int priority, @NotNull WildAIProvider provider) {
        WildBattleAIRegistry.register(id, priority, provider);
    }

    /**
     * Returns false when no provider has that id.
     */
    public static boolean unregisterProvider(@NotNull String id) {
        return WildBattleAIRegistry.unregister(id);
    }

    public static boolean isProviderRegistered(@NotNull String id) {
        return WildBattleAIRegistry.isRegistered(id);
    }
}
