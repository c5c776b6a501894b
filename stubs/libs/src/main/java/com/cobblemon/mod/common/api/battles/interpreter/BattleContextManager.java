// Stand-in for Cobblemon's BattleContextManager, for building and running the mod outside the game.
package com.cobblemon.mod.common.api.battles.interpreter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** The contexts in effect on a battle, a side or a Pokémon, by type, oldest first. */
public class BattleContextManager {
    private final Map<BattleContext.Type, List<BattleContext>> buckets = new EnumMap<>(BattleContext.Type.class);

    public void add(BattleContext... contexts) {
        for (BattleContext context : contexts) {
            buckets.computeIfAbsent(context.getType(), type -> new ArrayList<>()).add(context);
        }
    }

    public Collection<BattleContext> get(BattleContext.Type type) {
        return List.copyOf(buckets.getOrDefault(type, List.of()));
    }
}
