// Stand-in for Cobblemon's FormData, for building and running the mod outside the game.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.types.ElementalType;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** A form of a species; the stand-in knows only the standard form, which has its species' data. */
public class FormData {
    private final Species species;

    FormData(Species species) {
        this.species = species;
    }

    public List<ElementalType> getTypes() {
        return species.getTypes();
    }

    public Map<Stat, Integer> getBaseStats() {
        return species.getBaseStats();
    }

    public float getWeight() {
        return species.getWeight();
    }

    public Set<String> getEvolutions() {
        return species.getEvolutions();
    }
}
