/*
 * Keeps named AI providers ordered by priority and picks a BattleAI for a decision by asking them
 * in turn. Each entry sits both in a TreeMap of priority to list, sorted highest first, and in an
 * id map that enforces unique ids. register, unregister and clear change both under the class
 * lock. resolve walks the buckets from high to low and each bucket in registration order, and
 * returns the first non-null answer. A provider that throws is logged and treated as declining.
 */
package com.github.ralvivel.wildbattleapi.api;

import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_2960;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WildBattleAIRegistry {

    private WildBattleAIRegistry() {}

    private static final Logger LOGGER = LoggerFactory.getLogger("wild_battle_api");
    public record RegisteredProvider(String id, int priority, String providerClassName) {}

    private record ProviderEntry(String id, WildAIProvider provider) {}

    /**
     * The reverse comparator makes iteration start at the highest priority; providers with equal
     * priority keep their registration order.
     */
    private static final Map<Integer, CopyOnWriteArrayList<ProviderEntry>> PROVIDERS =
        new TreeMap<>(Comparator.reverseOrder());
    /**
     * Id index for duplicate checks, lookup and removal, kept in step with PROVIDERS by register,
     * unregister and clear.
     */
    private static final Map<String, ProviderEntry> PROVIDERS_BY_ID = new ConcurrentHashMap<>();

    /**
     * The id is the provider's class name, lower-cased, with each character an id may not hold
     * replaced by '_'. A second provider of the same class collides as a duplicate.
     */
    public static synchronized void register(int priority, @NotNull WildAIProvider provider) {
        // For example, a class named com.example.MyProvider$1 becomes com.example.myprovider_1,
        // since '$' is outside the allowed set; normalizeProviderId then parses that string.
        register(provider.getClass().getName().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_"), priority, provider);
    }

    public static synchronized void register(@NotNull String id, int priority, @NotNull WildAIProvider provider) {
        String normalizedId = normalizeProviderId(id);
        // The duplicate check runs before either map changes, so a rejected id leaves the registry
        // as it was.
        if (PROVIDERS_BY_ID.containsKey(normalizedId)) {
            throw new IllegalStateException("WildAIProvider id already registered: " + normalizedId);
        }
        ProviderEntry entry = new ProviderEntry(normalizedId, provider);
        // Creates the list for this priority on first use; later entries at the same priority
        // append to its end.
        PROVIDERS.computeIfAbsent(priority, k -> new CopyOnWriteArrayList<>()).add(entry);
        PROVIDERS_BY_ID.put(normalizedId, entry);
    }

    public static void register(WildAIProvider provider) {
        register(0, provider);
    }

    public static void register(@NotNull String id, WildAIProvider provider) {
        register(id, 0, provider);
    }

    /** Iterates from highest to lowest priority and returns the first non-null AI. */
    @Nullable
    public static BattleAI resolve(@NotNull WildAIContext context) {
        // A provider returning null hands the decision on. If rules at 300 decline and the Battle
        // Tower boss at 200 answers, the outbreak and default providers are never asked.
        for (Map.Entry<Integer, CopyOnWriteArrayList<ProviderEntry>> entry : PROVIDERS.entrySet()) {
            for (ProviderEntry providerEntry : entry.getValue()) {
                BattleAI ai = resolveProviderEntry(providerEntry, entry.getKey(), context);
                if (ai != null) return ai;
            }
        }
        return null;
    }

    /** Resolves one provider by ID. Blank or unparseable IDs throw an IllegalArgumentException. */
    @Nullable
    public static BattleAI resolveById(@NotNull String id, @NotNull WildAIContext context) {
        String normalizedId = normalizeProviderId(id);
        ProviderEntry entry = PROVIDERS_BY_ID.get(normalizedId);
        // An unknown id gives null, the same result as a provider that declines.
        if (entry == null) return null;

        // Scans the buckets only to find this entry's priority for the error log; the provider is
        // called once either way.
        for (Map.Entry<Integer, CopyOnWriteArrayList<ProviderEntry>> providerPriorityEntry : PROVIDERS.entrySet()) {
            if (providerPriorityEntry.getValue().contains(entry)) {
                return resolveProviderEntry(entry, providerPriorityEntry.getKey(), context);
            }
        }

        // Reached only if the entry is in the id map but in no bucket; 0 is then the priority that
        // gets logged.
        return resolveProviderEntry(entry, 0, context);
    }

    public static synchronized boolean unregister(@NotNull String id) {
        String normalizedId = normalizeProviderId(id);
        ProviderEntry removed = PROVIDERS_BY_ID.remove(normalizedId);
        if (removed == null) return false;

        List<Integer> emptyPriorities = new ArrayList<>();
        for (Map.Entry<Integer, CopyOnWriteArrayList<ProviderEntry>> entry : PROVIDERS.entrySet()) {
            // Empty buckets are collected here and removed after the loop, since removing from the
            // TreeMap while iterating its entry set would throw ConcurrentModificationException.
            if (entry.getValue().remove(removed) && entry.getValue().isEmpty()) {
                emptyPriorities.add(entry.getKey());
            }
        }
        for (Integer priority : emptyPriorities) {
            PROVIDERS.remove(priority);
        }
        return true;
    }

    public static boolean isRegistered(@NotNull String id) {
        return PROVIDERS_BY_ID.containsKey(normalizeProviderId(id));
    }

    public static synchronized int getProviderCount() {
        int count = 0;
        for (CopyOnWriteArrayList<ProviderEntry> entries : PROVIDERS.values()) {
            count += entries.size();
        }
        return count;
    }

    public static synchronized List<RegisteredProvider> getRegisteredProviders() {
        List<RegisteredProvider> providers = new ArrayList<>();
        for (Map.Entry<Integer, CopyOnWriteArrayList<ProviderEntry>> entry : PROVIDERS.entrySet()) {
            for (ProviderEntry providerEntry : entry.getValue()) {
                providers.add(
                        new RegisteredProvider(
                                providerEntry.id(),
                                entry.getKey(),
                                providerEntry.provider().getClass().getName()));
            }
        }
        // Returned as an unmodifiable copy in resolution order, so callers cannot alter the
        // registry through it.
        return List.copyOf(providers);
    }

    /**
     * This also drops the built-in providers, and WildBattleAPIMod.init will not add them back
     * because its guard flag stays set.
     */
    public static synchronized void clear() {
        PROVIDERS.clear();
        PROVIDERS_BY_ID.clear();
    }

    @Nullable
    private static BattleAI resolveProviderEntry(
            ProviderEntry providerEntry,
            int priority,
            WildAIContext context) {
        try {
            // Throwable is caught so one faulty provider cannot break the chain; its failure
            // counts as declining.
            return providerEntry.provider().provide(context);
        } catch (Throwable t) {
            LOGGER.error(
                    "[wild_battle_api] WildAIProvider {} at priority {} threw while resolving battle {}",
                    providerEntry.id(),
                    priority,
                    context.getBattle() != null ? context.getBattle().getBattleId() : null,
                    t);
            return null;
        }
    }

    private static String normalizeProviderId(String id) {
        // Null or blank ids are rejected before parsing. Other ids are trimmed, and a null parse
        // result means the text is not a valid id.
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("WildAIProvider id cannot be blank");
        }
        class_2960 parsed = class_2960.method_12829(id.trim());
        if (parsed == null) {
            throw new IllegalArgumentException("WildAIProvider id must be namespaced: " + id);
        }
        // The key stored and compared is the parsed id's string form, not the raw input.
        return parsed.toString();
    }
}
